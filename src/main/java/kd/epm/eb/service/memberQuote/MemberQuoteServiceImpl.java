/*
 * Implements MemberQuoteService by passing saves to the QuoteSave.get() instance and every other
 * call to the MemberQuote.get() instance, with arguments unchanged. checkQuoteResult is the only
 * method with its own logic: it builds a CheckQuote through QuoteBuilder, sets its switches from
 * an options map, and reduces the QuoteCheckResult to a pair. checkQuoteResultV2 converts an int
 * member type to MemberTypeEnum and reuses that path, so both versions handle options the same
 * way.
 */
package kd.epm.eb.service.memberQuote;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.quote.QuoteSave;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.olap.service.view.ViewMemberManager;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

public class MemberQuoteServiceImpl implements MemberQuoteService {
    @Override
    public void save(List<MemberQuoteDao> memberQuotes) {
        QuoteSave.get().save(memberQuotes);
    }

    @Override
    public boolean delete(int resource, Collection<Long> sourceIds) {
        return MemberQuote.get().delete(resource, sourceIds);
    }

    @Override
    public Set<Long> queryQuote(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull Set<Long> memberIds, int resource) {
        return MemberQuote.get().queryQuote(modelId, dimensionId, memberIds, resource);
    }

    /**
     * This overload also narrows the query to a set of dataset ids and takes member ids as an
     * Object array instead of a set.
     */
    @Override
    public Set<Long> queryQuote(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull Set<Long> datasetIds,
                                @NotNull Object[] memberIds, int resource) {
        return MemberQuote.get().queryQuote(modelId, dimensionId, datasetIds, memberIds, resource);
    }

    @Override
    public Set<Long> queryDataQuote(@NotNull Long modelId, @NotNull Long dimensionId, Long viewId, @NotNull Set<Long> memberIds) {
        return MemberQuote.get().queryDataQuote(modelId, dimensionId, viewId, memberIds);
    }

    @Override
    public Set<Long> filterQuote(@NotNull Long modelId, @NotNull Long busModelId, @NotNull Set<Long> resourceIds, Map<Long, Long> variableMap, @NotNull List<Map<Long, Long>> members) {
        return MemberQuote.get().filterQuote(modelId, busModelId, resourceIds, variableMap, members);
    }

    @Override
    public Set<Long> filterQuoteNew(@NotNull Long modelId, @NotNull Long busModelId, @NotNull Set<Long> resourceIds, Map<Long, Long> variableMap, @NotNull List<Map<Long, Long>> members) {
        return MemberQuote.get().filterQuoteNew(modelId, busModelId, resourceIds, variableMap, members);
    }

    @Override
    public Map<Long, Map<String, Set<Long>>> queryQuote(@NotNull Long resourceId) {
        return MemberQuote.get().queryQuote(resourceId);
    }

    @Override
    public Map<Long, Map<Long, List<Object[]>>> queryTemplateQuote(@NotNull Set<Long> resourceIdSet) {
        return MemberQuote.get().queryTemplateQuote(resourceIdSet);
    }

    @Override
    public void clearQuote(@NotNull Long modelId, @NotNull Long dimensionId, Long ... memberIds) {
        MemberQuote.get().clearQuote(modelId, dimensionId, memberIds);
    }

    @Override
    public Pair<Boolean, String> checkQuoteResult(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull long memberId, MemberTypeEnum typeEnum, Map<String, Object> optMap) {
        // A builder over just the one member is made first. It is replaced only when optMap has a
        // viewId above 0, e.g. viewId 5 selects the view-scoped build over the set {memberId} with
        // typeEnum. typeEnum is used only in that view case. A missing, unconvertible or null
        // optMap yields viewId 0.
        CheckQuote checkQuote = QuoteBuilder.build(modelId, dimensionId, memberId);
        Long viewId = MapUtils.getLong(optMap, "viewId", 0L);
        if (viewId > 0) {
            Set<Long> memberIds = new HashSet<>();
            memberIds.add(memberId);
            checkQuote = QuoteBuilder.build(modelId, dimensionId, viewId, memberIds, typeEnum);
        }
        // Unless optMap says otherwise, checkChild and onlyCurrView default to false while
        // checkReport and dataCheck default to true.
        checkQuote.setCheckChild(MapUtils.getBoolean(optMap, "checkChild", false));
        checkQuote.setOnlyCurrView(MapUtils.getBoolean(optMap, "onlyCurrView", false));
        checkQuote.setCheckReport(MapUtils.getBoolean(optMap, "checkReport", true));
        // Only the presence of excludeViewMember is tested, so any non-null value, even "false",
        // excludes the ViewMember resource.
        if (MapUtils.getString(optMap, "excludeViewMember") != null) {
            checkQuote.addExclude(MemberQuoteResourceEnum.ViewMember);
        }
        // When noCheckSpecified is true, every resource in ViewMemberManager.excludeResourceEnum
        // is added to the exclusions.
        if (MapUtils.getBoolean(optMap, "noCheckSpecified", false)) {
            checkQuote.addAllExclude(ViewMemberManager.excludeResourceEnum);
        }
        checkQuote.setDataCheck(MapUtils.getBoolean(optMap, "dataCheck", true));
        QuoteCheckResult result = MemberQuote.get().checkQuoteResult(checkQuote);
        // The left side tells whether a quote was found and the right side carries the check's
        // message.
        return Pair.of(result.isHasQuote(), result.getMsg());
    }

    @Override
    public Pair<Boolean, String> checkQuoteResultV2(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull long memberId, int memberType, Map<String, Object> optMap) {
        return checkQuoteResult(modelId, dimensionId, memberId, MemberTypeEnum.getEnum(memberType), optMap);
    }
}
