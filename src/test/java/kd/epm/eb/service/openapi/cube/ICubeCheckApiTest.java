/*
 * Checks the default check method of ICubeCheckApi against the database that TestDb rebuilds
 * before each test. A known model with a permitted user yields the model row, and each refusal
 * surfaces as a KDBizException whose message is pinned.
 */
package kd.epm.eb.service.openapi.cube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.epm.eb.service.TestDb;

class ICubeCheckApiTest {
    /**
     * The empty anonymous body adds no members, so check runs exactly as ICubeCheckApi itself
     * defines it.
     */
    private final ICubeCheckApi api = new ICubeCheckApi() {
    };

    @BeforeEach
    void seed() throws Exception {
        TestDb.reset();
    }

    @AfterEach
    void restoreUser() {
        // The refusal test switches kd.user.id to another user, and clearing it here keeps that
        // user out of later tests.
        System.clearProperty("kd.user.id");
    }

    private static Map<String, Object> model(Object number) {
        return Collections.singletonMap("modelNumber", number);
    }

    @Test
    void returnsTheModelWhenTheUserHoldsThePermission() {
        assertEquals(1L, api.check(model("M1"), "eb_cubeexport", "PERM_EXPORT").getLong("id"));
    }

    @Test
    void refusesUnknownModelMissingNumberAndUserWithoutPermission() {
        assertEquals("体系“M9”不存在。", assertThrows(KDBizException.class,
                () -> api.check(model("M9"), "eb_cubeexport", "PERM_EXPORT")).getMessage());
        assertEquals("体系编码为空或者数据格式有误。", assertThrows(KDBizException.class,
                () -> api.check(model(null), "eb_cubeexport", "PERM_EXPORT")).getMessage());
        // User 2 lacks PERM_EXPORT on M1, so the same call that returned id 1 for the default user
        // now fails.
        System.setProperty("kd.user.id", "2");
        assertEquals("当前用户没有操作的权限。", assertThrows(KDBizException.class,
                () -> api.check(model("M1"), "eb_cubeexport", "PERM_EXPORT")).getMessage());
    }
}
