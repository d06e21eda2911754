/*
 * A thin adapter over the budget service's data trace. The parameters pass straight through, so
 * all checks and errors come from dataTrace.
 */
package kd.epm.eb.ai.service;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;
import java.util.Map;

import kd.epm.eb.ai.service.impl.BgmChatbiServiceImpl;
import kd.epm.eb.ai.vo.dataqueryortrace.rs.DataQueryOrTraceRsItem;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * Data queries for the assistant: cells of a data set's cube with what makes each value up.
 */
public class DataQueryV3ServiceImpl {

    /**
     * modelNumber, datasetNumber and dimMembers (dimension number to a member number or a list of them): a cell
     * per combination, its value the sum of the stored leaves under its members, with the cells one level down.
     */
    public List<DataQueryOrTraceRsItem> doQueryAndTrace(Map<String, Object> params) {
        // Reads the nodes list from the wrapped result and rebinds its maps to item objects
        // through a JSON conversion.
        Object nodes = new BgmChatbiServiceImpl().dataTrace(params).get("nodes");
        return JsonUtils.convertValueNonNullAndBlank(nodes, new TypeReference<List<DataQueryOrTraceRsItem>>() {
        });
    }
}
