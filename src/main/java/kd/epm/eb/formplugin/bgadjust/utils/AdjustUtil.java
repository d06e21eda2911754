/*
 * Sets each adjustment row's bailorg by walking up the parent chain from the row's entity member
 * until it reaches a legal company.
 */
package kd.epm.eb.formplugin.bgadjust.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Adjustment bill helpers of the bill form.
 */
public class AdjustUtil {

    /**
     * Fills each row's quota organisation (bailorg): the legal company its entity is or belongs to, the nearest
     * of the entity and its ancestors flagged a legal company; none when there is none.
     */
    public static void fillEntityBailOrg(long modelId, DynamicObject adjustBill) {
        // The ids of the model's entities flagged as legal companies, loaded once for all rows.
        Set<Long> companies = new HashSet<>();
        try (DataSet ds = DB.queryDataSet("AdjustUtil.fillEntityBailOrg", BgBaseConstant.epm,
                "select fid from t_eb_structofent where fmodelid = ? and fislegalcompany = '1'", new Object[]{modelId})) {
            for (Row row : ds) {
                companies.add(row.getLong("fid"));
            }
        }
        Dimension entity = ModelCacheContext.getOrCreate(modelId).getDimension(SysDimensionEnum.Entity.getNumber());
        for (DynamicObject detail : adjustBill.getDynamicObjectCollection("adjdetailentity")) {
            // A row whose entity the cache does not know starts from null and gets no bailorg.
            Member member = entity.getMember(detail.getLong("entity.id"));
            // The walk stops at the first legal company on the way up, so an entity that is itself
            // a company takes itself. When getMember finds no parent, the walk ends with null.
            while (member != null && !companies.contains(member.getId())) {
                member = entity.getMember(member.getParentId());
            }
            // Overwrites any bailorg the row held, with null when no company was found.
            detail.set("bailorg", member == null ? null : member.getId());
        }
    }
}
