/*
 * Reads the id of the current request's user from the request context.
 */
package kd.epm.eb.common.utils;

import kd.bos.context.RequestContext;

/**
 * The current user.
 */
public class UserUtils {

    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
