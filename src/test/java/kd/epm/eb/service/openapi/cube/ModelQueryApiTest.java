/*
 * Drives ModelQueryApi.doCustomService with a model number, a data set number and a data set name,
 * and inspects the ApiResult. On success the first map of the data list echoes the numbers and
 * names. A lookup failure is reported in the result's message rather than thrown, and a failed
 * model lookup leaves data null.
 */
package kd.epm.eb.service.openapi.cube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.api.ApiResult;
import kd.epm.eb.service.TestDb;

class ModelQueryApiTest {

    @BeforeEach
    void seed() throws Exception {
        TestDb.reset();
    }

    /**
     * Every key is put even when its value is null or not a String, so the API sees exactly what
     * each case passes.
     */
    private static ApiResult call(Object model, String dsNumber, String dsName) {
        Map<String, Object> params = new HashMap<>();
        params.put("modelNumber", model);
        params.put("dataSetNumber", dsNumber);
        params.put("dataSetName", dsName);
        return new ModelQueryApi().doCustomService(params);
    }

    @SuppressWarnings("unchecked")
    @Test
    void returnsModelAndDataSetNumbersAndNames() {
        ApiResult result = call("M1", "DS1", "数据集一");
        Map<String, String> data = ((List<Map<String, String>>) result.getData()).get(0);
        assertEquals("M1", data.get("modelNumber"));
        assertEquals("预算体系", data.get("modelName"));
        assertEquals("DS1", data.get("dataSetNumber"));
        assertEquals("数据集一", data.get("dataSetName"));
        assertNull(result.getMessage());
    }

    @SuppressWarnings("unchecked")
    @Test
    void unknownDataSetKeepsTheModelFieldsAndUnknownModelGivesNoData() {
        // An unknown data set still returns the model fields, with the data set fields left null
        // and a message set alongside the data.
        ApiResult result = call("M1", "DS9", "无");
        Map<String, String> data = ((List<Map<String, String>>) result.getData()).get(0);
        assertEquals("M1", data.get("modelNumber"));
        assertNull(data.get("dataSetNumber"));
        assertEquals("数据集不存在，请检查。", result.getMessage());

        ApiResult unknown = call("M9", "DS1", "数据集一");
        assertNull(unknown.getData());
        assertEquals("体系不存在，请检查。", unknown.getMessage());

        // A Long model number is refused with a message of its own, distinct from the one for an
        // unknown model.
        ApiResult notString = call(1L, "DS1", "数据集一");
        assertNull(notString.getData());
        assertEquals("体系编码传参不正确，请检查。", notString.getMessage());
    }
}
