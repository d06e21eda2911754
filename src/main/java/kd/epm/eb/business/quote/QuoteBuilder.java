/*
 * Creates the CheckQuote objects for the two ways members reach a quote check. A single dimension
 * member is checked in the dimension itself, with view id 0. Members picked in a view are checked
 * in that view, and when they are given as view member row ids they are first turned into the
 * member ids those rows show.
 */
package kd.epm.eb.business.quote;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * Builds the quote checks of a dimension member and of view members.
 */
public class QuoteBuilder {

    /**
     * Passes view id 0, which IDUtils.isNotNull presumably treats as no view, so MemberQuote
     * checks the member in the dimension tree and across all views.
     */
    public static CheckQuote build(Long modelId, Long dimensionId, long memberId) {
        Set<Long> memberIds = new HashSet<>();
        memberIds.add(memberId);
        return new CheckQuote(modelId, dimensionId, 0L, memberIds);
    }

    /** View members given by their own row ids (VIEW_MEMBER) are checked as the members they show. */
    public static CheckQuote build(Long modelId, Long dimensionId, Long viewId, Set<Long> memberIds, MemberTypeEnum typeEnum) {
        // Other member types already carry member ids and are passed through unchanged.
        if (typeEnum != MemberTypeEnum.VIEW_MEMBER) {
            return new CheckQuote(modelId, dimensionId, viewId, memberIds);
        }
        Set<Long> shown = new HashSet<>();
        // Only rows of this view are mapped, so ids from another view or unknown ids drop out, and
        // the resulting set may be smaller or even empty.
        SqlBuilder sql = new SqlBuilder().append("select fmemberid from t_eb_viewmember where fviewid = ? and", viewId)
                .appendIn("fid", memberIds.toArray());
        try (DataSet ds = DB.queryDataSet("QuoteBuilder.viewMember", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                shown.add(row.getLong("fmemberid"));
            }
        }
        return new CheckQuote(modelId, dimensionId, viewId, shown);
    }
}
