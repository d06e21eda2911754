// Stand-in for the host platform's background task service, which runs tasks on its task servers: dispatch
// runs the task (an AbstractTask class) with its parameters at once on the calling thread and gives the task's
// id. A task that fails is logged; the task records its own outcome.
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

public final class JobClient {
    private JobClient() {
    }

    public static String dispatch(String taskClassName, Map<String, Object> params) {
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(taskClassName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no task class " + taskClassName, e);
        }
        String taskId = String.valueOf(DB.genGlobalLongId());
        try {
            task.execute(RequestContext.get(), params);
        } catch (RuntimeException e) {
            LogFactory.getLog(JobClient.class).error("task " + taskId + " of " + taskClassName + " failed", e);
        }
        return taskId;
    }
}
