// Stand-in for the host platform's app metadata cache, read from the app table t_meta_bizapp.
package kd.bos.entity;

import kd.bos.algo.DataSet;
import kd.bos.db.impl.Database;

public final class AppMetadataCache {
    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        try (DataSet ds = Database.query("select fid from t_meta_bizapp where fnumber = ?", new Object[]{appNumber})) {
            return ds.hasNext() ? new AppInfo(ds.next().getString("fid")) : null;
        }
    }
}
