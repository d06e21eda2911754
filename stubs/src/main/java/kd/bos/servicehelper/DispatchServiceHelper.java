// Stand-in for the host platform's call to another module's micro-service: the other module is not
// here, so the call is logged and kept in CALLS, and answers null.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.LogFactory;

public final class DispatchServiceHelper {
    public static final List<Object[]> CALLS = new CopyOnWriteArrayList<>();

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        CALLS.add(new Object[]{cloudId, appId, serviceName, methodName, params});
        LogFactory.getLog(DispatchServiceHelper.class).info("invoke {}/{}/{}.{} {}", cloudId, appId, serviceName, methodName,
                Arrays.deepToString(params));
        return null;
    }
}
