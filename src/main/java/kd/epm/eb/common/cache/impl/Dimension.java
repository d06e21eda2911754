/*
 * A dimension's member tree plus its views, built from a dimension row. ModelCacheContext adds its
 * members from the member entity table, then its views in id order. Views are looked up by id. The
 * default view and the members of one data set are found by scanning.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.Row;

/**
 * A dimension of a model (t_eb_dimension): its members, read from the table of its member entity,
 * and its views.
 */
public class Dimension extends AbstractTree {
    private String shortNumber;
    private String memberModel;
    private boolean preset;
    /**
     * Insertion order is the VIEW read's id order; it sets the order of getViewList and decides
     * which default view wins.
     */
    private final Map<Long, View> views = new LinkedHashMap<>();

    public Dimension() {
    }

    public Dimension(Row row) {
        super(row.getLong("fid"), row.getString("fnumber"), row.getString("fname"));
        this.shortNumber = row.getString("fshortnumber");
        this.memberModel = row.getString("fmembermodel");
        // Only the string "1" marks a system dimension.
        this.preset = "1".equals(row.getString("fissysdimension"));
    }

    public String getShortNumber() {
        return shortNumber;
    }

    /** The member entity, such as epm_entitymembertree. */
    public String getMemberModel() {
        return memberModel;
    }

    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }

    /** A system dimension rather than a custom one. */
    public boolean isPreset() {
        return preset;
    }

    public void addView(View view) {
        views.put(view.getId(), view);
    }

    public View getView(Long viewId) {
        // Null for an unknown id, including 0.
        return views.get(viewId);
    }

    /** The ids of its views. */
    public List<Long> getViewList() {
        // A copy of the ids, in insertion order.
        return new ArrayList<>(views.keySet());
    }

    /** The id of its default view, or 0 when it has none. */
    public Long getDefaultViewId() {
        // When several views are flagged, the first default view in insertion order wins.
        return views.values().stream().filter(View::isDefault).map(View::getId).findFirst().orElse(0L);
    }

    /** The members that belong to this data set (accounts carry one). */
    public List<Member> getAllMembersByDataSetId(Long datasetId) {
        // Objects.equals compares the Long values, so a data set id of 0 gives the members that
        // carry none.
        return getAllMembers().stream().filter(m -> Objects.equals(m.getDatasetId(), datasetId)).collect(Collectors.toList());
    }
}
