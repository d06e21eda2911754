/*
 * Builds localized messages for business checks from resource strings of epm-eb-business, filling
 * their placeholders with the arguments.
 */
package kd.epm.eb.business.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * The messages of business checks.
 */
public class BusinessTipUtils {

    /** A row of a bill kind ("adjust", "redistribute") whose parameters keep internal companies off names one. */
    public static String adjustICEntry(String paramString) {
        // Any value other than "redistribute", null included, gives the adjustment bill's name.
        String billName = "redistribute".equals(paramString) ? ResManager.loadKDString("调剂单", "BusinessTipUtils_0", "epm-eb-business")
                : ResManager.loadKDString("调整单", "BusinessTipUtils_1", "epm-eb-business");
        return ResManager.loadResFormat("%1未启用内部往来，分录不能录入内部往来成员。", "BusinessTipUtils_2", "epm-eb-business", billName);
    }

    /** The row (one-based) leaves a required dimension empty. */
    public static String entryMustInput(int row, String dimensionName) {
        // The row is put into the message as given, so a caller holding a zero-based index must
        // add one.
        return ResManager.loadResFormat("第%1行分录的%2必须录入。", "BusinessTipUtils_3", "epm-eb-business", row, dimensionName);
    }
}
