// Stand-in for the host platform's form metadata: the app a form belongs to, from t_meta_formdesign.
package kd.bos.form;

import kd.bos.algo.DataSet;
import kd.bos.db.impl.Database;

public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    public static String getFormAppId(String formNumber) {
        try (DataSet ds = Database.query("select fbizappid from t_meta_formdesign where fnumber = ?", new Object[]{formNumber})) {
            return ds.hasNext() ? ds.next().getString("fbizappid") : null;
        }
    }
}
