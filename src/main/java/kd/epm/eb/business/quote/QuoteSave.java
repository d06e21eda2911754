/*
 * Replaces the stored member quotes of every resource named in a batch. First it checks each
 * quote's resource kind and dimension against the enum and the model cache, and it builds the
 * insert rows with model, dimension and member numbers taken from that cache. Then, in one
 * transaction, it deletes all existing rows of those resources and inserts the new ones. A
 * resource therefore ends up with exactly the quotes in this batch, and any quote it had before
 * that is not in the batch is lost.
 */
package kd.epm.eb.business.quote;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Saves member quotes: the quotes given replace those of their resources (type and id).
 */
public class QuoteSave {
    private static final QuoteSave INSTANCE = new QuoteSave();

    public static QuoteSave get() {
        return INSTANCE;
    }

    public void save(List<MemberQuoteDao> memberQuotes) {
        // A null or empty batch deletes nothing, so an empty list cannot be used to clear a
        // resource's quotes.
        if (CollectionUtils.isEmpty(memberQuotes)) {
            return;
        }
        Map<String, Object[]> resources = new LinkedHashMap<>();
        List<Object[]> rows = new ArrayList<>(memberQuotes.size());
        // Every row of one call gets the same creation time and creator.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        for (MemberQuoteDao quote : memberQuotes) {
            MemberQuoteResourceEnum resource = MemberQuoteResourceEnum.getEnum(quote.getResource());
            // All validation happens before the transaction, so a bad quote anywhere in the batch
            // aborts the save with the database untouched.
            if (resource == null) {
                throw new KDBizException(ResManager.loadResFormat("引用来源%1不存在。", "QuoteSave_0", "epm-eb-business", quote.getResource()));
            }
            IModelCacheHelper cache = ModelCacheContext.getOrCreate(quote.getModelId());
            Dimension dimension = cache.getDimension(quote.getDimensionId());
            if (dimension == null) {
                throw new KDBizException(ResManager.loadResFormat("维度%1不存在。", "QuoteSave_1", "epm-eb-business", quote.getDimensionId()));
            }
            // a quote may name what is not a member, such as a variable; it then has no member number
            Member member = dimension.getMember(quote.getMemberId());
            // Keyed by code and resource id, so several quotes of the same resource produce one
            // delete; for example, two quotes of resource "03", id 5, share the key "03-5".
            resources.put(resource.getCode() + "-" + quote.getResourceId(), new Object[]{resource.getCode(), quote.getResourceId()});
            // The values must follow the insert's column order exactly: id, model number,
            // dimension number, member number, and so on through resource id, fifteen in all.
            rows.add(new Object[]{GlobalIdUtil.genGlobalLongId(), cache.getModelobj().getNumber(), dimension.getNumber(),
                    member == null ? null : member.getNumber(), now, UserUtils.getUserId(), quote.getQuoteNumber(), resource.getCode(),
                    quote.getModelId(), quote.getDimensionId(), quote.getMemberId(), quote.getViewId(), quote.getDatasetId(),
                    quote.getBizModelId(), quote.getResourceId()});
        }
        try (TXHandle tx = TX.required("QuoteSave.save")) {
            try {
                // Deleting before inserting in the same transaction means the new rows survive
                // while the old ones go.
                DB.executeBatch(BgBaseConstant.epm, "delete from t_eb_member_quote where fresource = ? and fresourceid = ?",
                        new ArrayList<>(resources.values()));
                DB.executeBatch(BgBaseConstant.epm, "insert into t_eb_member_quote (fid, fmodelnumber, fdimensionnumber, fmembernumber,"
                        + " fcreatedate, fcreatorid, fquotenumber, fresource, fmodelid, fdimensionid, fmemberid, fviewid, fdatasetid,"
                        + " fbizmodelid, fresourceid) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", rows);
            } catch (RuntimeException e) {
                // Marking rollback before rethrowing undoes a completed delete when the insert
                // fails, so a resource never stays without quotes.
                tx.markRollback();
                throw e;
            }
        }
    }
}
