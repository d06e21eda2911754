package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

/**
 * Constants shared by the budgeting services.
 */
public class BgBaseConstant {
    /** The route of the planning application's database. */
    public static final DBRoute epm = DBRoute.of("epm");
}
