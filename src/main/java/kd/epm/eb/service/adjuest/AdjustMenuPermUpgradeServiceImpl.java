/*
 * Moves permission detail rows for adjustment menus from list entity ids to bill entity ids for
 * three applications, looked up by number in AppMetadataCache. For each pair of app and old entity
 * id, it first checks user permission rows and, if the check passes, rewrites fentitytypeid in
 * t_perm_userpermdetail. It then does the same for role permission rows in t_perm_rolepermdetial,
 * all on the sys route. Every pair runs inside one new transaction opened by
 * beforeExecuteSqlWithResult, and any Throwable marks it for rollback, so either all renames
 * commit or none do.
 */
package kd.epm.eb.service.adjuest;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

public class AdjustMenuPermUpgradeServiceImpl implements IUpgradeService {
    private static final Log log = LogFactory.getLog(AdjustMenuPermUpgradeServiceImpl.class);

    /**
     * Old entity ids used with the BGM app; each is renamed to the bill id declared just below it.
     */
    private static final String BGM_ADJUSTBILLLIST = "bgm_adjustbilllist";
    private static final String BGM_ADJUSTBILL = "bgm_adjustbill";
    private static final String BGM_ADJPSTBILLLIST = "bgm_adjpstbilllist";
    private static final String BGM_ADJPSTBILL = "bgm_adjpstbill";

    /**
     * Old and new entity ids for the EB app, paired the same way as the BGM ones.
     */
    private static final String EB_ADJUSTBILLLIST = "eb_adjustbilllist";
    private static final String EB_ADJUSTBILL = "eb_adjustbill";
    private static final String EB_ADJPSTBILLLIST = "eb_adjpstbilllist";
    private static final String EB_ADJPSTBILL = "eb_adjpstbill";

    /**
     * Source ids used only under the BG app; both the bgm- and eb-prefixed ids of a kind are
     * renamed to the same BGM bill id, so EB_ADJUSTBILL_NBG becomes bgm_adjustbill.
     */
    private static final String BGM_ADJUSTBILLLIST_NBG = "bgm_adjustbilllist_nbg";
    private static final String EB_ADJUSTBILL_NBG = "eb_adjustbill_nbg";
    private static final String BGM_ADJPSTBILLLIST_NBG = "bgm_adjpstbilllist_nbg";
    private static final String EB_ADJPSTBILL_NBG = "eb_adjpstbill_nbg";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Opens a new transaction separate from any caller transaction, so the rollback below
        // discards only these renames.
        try (TXHandle requiresNew = TX.requiresNew("AdjustMenuPermDataServiceImpl")) {
            try {
                log.info( "[AdjustMenuPermData] bgm adjust upgrade begin");
                // The app id is resolved from the application number at run time because the
                // permission rows are filtered by fbizappid, the app id.
                AppInfo bgmAppInfo = AppMetadataCache.getAppInfo(ApplicationTypeEnum.BGM.getAppnum());
                String bgmAppId = bgmAppInfo.getId();
                // Within each pair, user rows are handled before role rows; each update only
                // matches rows that still hold the old id, so a rerun after a commit finds none of
                // the already renamed rows.
                boolean isBgmUserPermExist = checkAdjustUserPermExist(bgmAppId, BGM_ADJUSTBILLLIST);
                if (isBgmUserPermExist) {
                    updateAdjustUserPermData(BGM_ADJUSTBILL, bgmAppId, BGM_ADJUSTBILLLIST);
                }
                boolean isBgmRolePermExist = checkAdjustRolePermExist(bgmAppId, BGM_ADJUSTBILLLIST);
                if (isBgmRolePermExist) {
                    updateAdjustRolePermData(BGM_ADJUSTBILL, bgmAppId, BGM_ADJUSTBILLLIST);
                }

                log.info( "[AdjustMenuPermData] bgm adjust upgrade end");
                log.info( "[AdjustMenuPermData] bgm adjpst upgrade start");
                boolean isBgmAdjpstUserPermExist = checkAdjustUserPermExist(bgmAppId, BGM_ADJPSTBILLLIST);
                if (isBgmAdjpstUserPermExist) {
                    updateAdjustUserPermData(BGM_ADJPSTBILL, bgmAppId, BGM_ADJPSTBILLLIST);
                }
                boolean isBgmAdjpstRolePermExist = checkAdjustRolePermExist(bgmAppId, BGM_ADJPSTBILLLIST);
                if (isBgmAdjpstRolePermExist) {
                    updateAdjustRolePermData(BGM_ADJPSTBILL, bgmAppId, BGM_ADJPSTBILLLIST);
                }
                log.info( "[AdjustMenuPermData] bgm adjpst upgrade end");
                log.info( "[AdjustMenuPermData] eb adjust upgrade start");
                AppInfo ebAppInfo = AppMetadataCache.getAppInfo(ApplicationTypeEnum.EB.getAppnum());
                String ebAppId = ebAppInfo.getId();
                boolean isEbUserPermExist = checkAdjustUserPermExist(ebAppId, EB_ADJUSTBILLLIST);
                if (isEbUserPermExist) {
                    updateAdjustUserPermData(EB_ADJUSTBILL, ebAppId, EB_ADJUSTBILLLIST);
                }
                boolean isEbRolePermExist = checkAdjustRolePermExist(ebAppId, EB_ADJUSTBILLLIST);
                if (isEbRolePermExist) {
                    updateAdjustRolePermData(EB_ADJUSTBILL, ebAppId, EB_ADJUSTBILLLIST);
                }
                log.info( "[AdjustMenuPermData] eb adjust upgrade end");
                log.info( "[AdjustMenuPermData] eb adjpst upgrade start");
                boolean isEbAdjpstUserPermExist = checkAdjustUserPermExist(ebAppId, EB_ADJPSTBILLLIST);
                if (isEbAdjpstUserPermExist) {
                    updateAdjustUserPermData(EB_ADJPSTBILL, ebAppId, EB_ADJPSTBILLLIST);
                }
                boolean isEbAdjpstRolePermExist = checkAdjustRolePermExist(ebAppId, EB_ADJPSTBILLLIST);
                if (isEbAdjpstRolePermExist) {
                    updateAdjustRolePermData(EB_ADJPSTBILL, ebAppId, EB_ADJPSTBILLLIST);
                }
                log.info( "[AdjustMenuPermData] eb adjpst upgrade end");
                log.info( "[AdjustMenuPermData] newEb adjust upgrade start");
                // The BG app gets four source ids, two per kind, and all of them go to the BGM
                // bill ids rather than the EB ones.
                AppInfo newEbAppInfo = AppMetadataCache.getAppInfo(ApplicationTypeEnum.BG.getAppnum());
                String newEbAppId = newEbAppInfo.getId();
                boolean isNewEbUserPermExist = checkAdjustUserPermExist(newEbAppId, BGM_ADJUSTBILLLIST_NBG);
                if (isNewEbUserPermExist) {
                    updateAdjustUserPermData(BGM_ADJUSTBILL, newEbAppId, BGM_ADJUSTBILLLIST_NBG);
                }
                boolean isNewEbRolePermExist = checkAdjustRolePermExist(newEbAppId, BGM_ADJUSTBILLLIST_NBG);
                if (isNewEbRolePermExist) {
                    updateAdjustRolePermData(BGM_ADJUSTBILL, newEbAppId, BGM_ADJUSTBILLLIST_NBG);
                }
                boolean isNewAdjustUserPermExist = checkAdjustUserPermExist(newEbAppId, EB_ADJUSTBILL_NBG);
                if (isNewAdjustUserPermExist) {
                    updateAdjustUserPermData(BGM_ADJUSTBILL, newEbAppId, EB_ADJUSTBILL_NBG);
                }
                boolean isNewAdjustRolePermExist = checkAdjustRolePermExist(newEbAppId, EB_ADJUSTBILL_NBG);
                if (isNewAdjustRolePermExist) {
                    updateAdjustRolePermData(BGM_ADJUSTBILL, newEbAppId, EB_ADJUSTBILL_NBG);
                }
                log.info( "[AdjustMenuPermData] newEb adjust upgrade end");
                log.info( "[AdjustMenuPermData] newEb adjpst upgrade start");
                boolean isNewEbAdjpstUserPermExist = checkAdjustUserPermExist(newEbAppId, BGM_ADJPSTBILLLIST_NBG);
                if (isNewEbAdjpstUserPermExist) {
                    updateAdjustUserPermData(BGM_ADJPSTBILL, newEbAppId, BGM_ADJPSTBILLLIST_NBG);
                }
                boolean isNewEbAdjpstRolePermExist = checkAdjustRolePermExist(newEbAppId, BGM_ADJPSTBILLLIST_NBG);
                if (isNewEbAdjpstRolePermExist) {
                    updateAdjustRolePermData(BGM_ADJPSTBILL, newEbAppId, BGM_ADJPSTBILLLIST_NBG);
                }
                boolean isNewAdjpstUserPermExist = checkAdjustUserPermExist(newEbAppId, EB_ADJPSTBILL_NBG);
                if (isNewAdjpstUserPermExist) {
                    updateAdjustUserPermData(BGM_ADJPSTBILL, newEbAppId, EB_ADJPSTBILL_NBG);
                }
                boolean isNewAdjpstRolePermExist = checkAdjustRolePermExist(newEbAppId, EB_ADJPSTBILL_NBG);
                if (isNewAdjpstRolePermExist) {
                    updateAdjustRolePermData(BGM_ADJPSTBILL, newEbAppId, EB_ADJPSTBILL_NBG);
                }
                log.info( "[AdjustMenuPermData] newEb adjpst upgrade end");
                result.setSuccess(true);
            } catch (Throwable ex) {
                log.error( "[AdjustMenuPermData] upgrade error: ", ex);
                requiresNew.markRollback();
                result.setErrorInfo(ex.getMessage());
                result.setSuccess(false);
            }
        }

        return result;
    }

    /**
     * The result comes from the DataSet being non-null, non-empty and having a next row; appId
     * binds to fbizappid and entityTypeId to fentitytypeid.
     */
    private boolean checkAdjustUserPermExist(String appId, String entityTypeId) {
        String sql = "select count(1) from t_perm_userpermdetail where fbizappid = ? and fentitytypeid = ?";
        try (DataSet dataSet = DB.queryDataSet("checkAdjustUserPermExist", DBRoute.of("sys"), sql, new Object[]{appId, entityTypeId})) {
            return dataSet != null && !dataSet.isEmpty() && dataSet.hasNext();
        }
    }

    /**
     * Mirror of checkAdjustUserPermExist for role permission rows, with the same rule for its
     * result and the same parameter binding.
     */
    private boolean checkAdjustRolePermExist(String appId, String entityTypeId) {
        String sql = "select count(1) from t_perm_rolepermdetial where fbizappid = ? and fentitytypeid = ?";
        try (DataSet dataSet = DB.queryDataSet("checkAdjustRolePermExist", DBRoute.of("sys"), sql, new Object[]{appId, entityTypeId})) {
            return dataSet != null && !dataSet.isEmpty() && dataSet.hasNext();
        }
    }

    /**
     * Sets fentitytypeid to newEntityTypeId on every user permission row of appId that holds
     * entityTypeId; the array order new id, app id, old id matches the placeholders. It is public,
     * but in this class it is only called from beforeExecuteSqlWithResult under its transaction.
     */
    public void updateAdjustUserPermData(String newEntityTypeId, String appId, String entityTypeId) {
        String updateSql = "update t_perm_userpermdetail set fentitytypeid = ? where fbizappid = ? and fentitytypeid = ?";
        DB.execute(DBRoute.of("sys"), updateSql, new Object[]{newEntityTypeId, appId, entityTypeId});
    }

    /**
     * Role counterpart of updateAdjustUserPermData with the same argument order; the fbizappid
     * filter leaves rows of other apps that share the old id unchanged.
     */
    public void updateAdjustRolePermData(String newEntityTypeId, String appId, String entityTypeId) {
        String updateSql = "update t_perm_rolepermdetial set fentitytypeid = ? where fbizappid = ? and fentitytypeid = ?";
        DB.execute(DBRoute.of("sys"), updateSql, new Object[]{newEntityTypeId, appId, entityTypeId});
    }
}
