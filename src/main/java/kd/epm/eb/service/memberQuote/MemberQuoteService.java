/*
 * Declares how member quotes are saved, deleted by resource and source ids, and queried, filtered
 * or cleared for a model's dimension members.
 */
package kd.epm.eb.service.memberQuote;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * The micro-service of member quotes: what quotes the members of a model's dimensions.
 */
public interface MemberQuoteService {

    void save(List<MemberQuoteDao> memberQuotes);

    boolean delete(int resource, Collection<Long> sourceIds);

    Set<Long> queryQuote(Long modelId, Long dimensionId, Set<Long> memberIds, int resource);

    /**
     * This overload also takes data set ids, and takes the member ids as an Object array.
     */
    Set<Long> queryQuote(Long modelId, Long dimensionId, Set<Long> datasetIds, Object[] memberIds, int resource);

    Set<Long> queryDataQuote(Long modelId, Long dimensionId, Long viewId, Set<Long> memberIds);

    /**
     * filterQuote and filterQuoteNew take the same arguments: resource ids, a variable map and a
     * list of id maps, within a model and business model.
     */
    Set<Long> filterQuote(Long modelId, Long busModelId, Set<Long> resourceIds, Map<Long, Long> variableMap, List<Map<Long, Long>> members);

    Set<Long> filterQuoteNew(Long modelId, Long busModelId, Set<Long> resourceIds, Map<Long, Long> variableMap, List<Map<Long, Long>> members);

    Map<Long, Map<String, Set<Long>>> queryQuote(Long resourceId);

    Map<Long, Map<Long, List<Object[]>>> queryTemplateQuote(Set<Long> resourceIdSet);

    void clearQuote(Long modelId, Long dimensionId, Long... memberIds);

    Pair<Boolean, String> checkQuoteResult(Long modelId, Long dimensionId, long memberId, MemberTypeEnum typeEnum, Map<String, Object> optMap);

    /**
     * The V2 check takes the member type as an int instead of a MemberTypeEnum; both checks answer
     * with a flag and a message in a Pair.
     */
    Pair<Boolean, String> checkQuoteResultV2(Long modelId, Long dimensionId, long memberId, int memberType, Map<String, Object> optMap);
}
