/*
 * Read side of the per-model cache. Callers find dimensions by id or number, then members inside a
 * dimension or one of its views. They can also look up the data sets and business models that pick
 * dimensions and views. Member lookups take a dimension number plus an optional view id, and
 * unknown keys give null or an empty result. Member lists come back in the tree's own order, so a
 * parent always comes before its descendants.
 */
package kd.epm.eb.common.cache;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.model.BizModel;

/**
 * One model's dimensions, views, members, data sets and business models, as the model cache holds
 * them. A view id that is null or 0 stands for the dimension itself; a range is a
 * {@link kd.epm.eb.common.enums.RangeEnum} index.
 */
public interface IModelCacheHelper {

    /**
     * The model's id, number and report type, as read from its model row.
     */
    BizModel getModelobj();

    /**
     * Null when the model has no dimension with this id.
     */
    Dimension getDimension(Long dimensionId);

    /**
     * Null when no dimension has this number.
     */
    Dimension getDimension(String dimensionNumber);

    /** All dimensions, in sequence order. */
    List<Dimension> getDimensionList();

    /** The dimensions of a data set, in its order; data set 0 gives all dimensions. */
    List<Dimension> getDimensionList(Long datasetId);

    /** The numbers of {@link #getDimensionList(Long)}. */
    String[] getDimensionNums(Long datasetId);

    /** The dimensions of a business model, in its order. */
    List<Dimension> getDimensionListByBusModel(Long bizModelId);

    /** Dimension number to view id, for the dimensions that the data set's business model views. */
    Map<String, Long> getViewsByDataSet(Long datasetId);

    /** Dimension number to the views in the view group of the view the business model uses. */
    Map<String, List<Long>> getViewGroupViewsByBusModel(Long bizModelId);

    /**
     * The list that getViewGroupViewsByBusModel gives for one dimension number; it is empty, not
     * null, when the business model sets no view for that dimension.
     */
    List<Long> getViewGroupViewsByBusModelAndDimNumber(Long bizModelId, String dimensionNumber);

    /** All members of a view, or of the dimension. */
    List<Member> getMembers(Long viewId, String dimensionNumber);

    /** A member of the dimension by number, or null. */
    Member getMember(String dimensionNumber, String number);

    /** A member of a view, or of the dimension, by number, or null. */
    Member getMember(String dimensionNumber, Long viewId, String number);

    /** The members a range of a member covers, in tree order; none when the member is unknown. */
    List<Member> getMember(String dimensionNumber, Long viewId, String number, int range);

    /**
     * Same as the five-argument form with no level cut, so a level range keeps every depth below
     * the member.
     */
    List<Member> getMemberSort(String dimensionNumber, Long viewId, String number, int range);

    /** As {@link #getMemberSort(String, Long, String, int)}, level being the deepest level taken. */
    List<Member> getMemberSort(String dimensionNumber, Long viewId, String number, int range, int level);

    /** A member by number from the dimension, else from the first of its views holding it. */
    Member getMemberByAnyView(String dimensionNumber, String number);

    /** As {@link #getMemberByAnyView(String, String)}, over the views of a business model only. */
    Member getMemberByAnyView(Long bizModelId, String dimensionNumber, String number);

    /** The descendants of a member in its own dimension or view, in tree order, with or without itself. */
    List<Member> getChildren(Member member, boolean withSelf);
}
