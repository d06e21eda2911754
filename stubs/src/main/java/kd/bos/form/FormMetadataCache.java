// Stand-in for the host platform's form metadata: the app a form belongs to, from t_meta_formdesign,
// given by the app's number (t_meta_bizapp), which is what the application's callers match on.
package kd.bos.form;

import kd.bos.algo.DataSet;
import kd.bos.db.impl.Database;

public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    public static String getFormAppId(String formNumber) {
        try (DataSet ds = Database.query("select a.fnumber from t_meta_formdesign f join t_meta_bizapp a on a.fid = f.fbizappid"
                + " where f.fnumber = ?", new Object[]{formNumber})) {
            return ds.hasNext() ? ds.next().getString("fnumber") : null;
        }
    }
}
