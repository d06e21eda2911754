/*
 * A data set built either from a cached query row, whose dimensions ModelCacheContext then
 * appends, or from a data set object, which leaves the dimension list empty.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * A data set of a model (t_eb_dataset): its business model and its dimensions in order.
 */
public class Dataset extends BaseCache {
    private final Long bizModelId;
    /**
     * Filled by ModelCacheContext in entry sequence order.
     */
    private final List<Dimension> dimensions = new ArrayList<>();

    public Dataset(Row row) {
        super(row.getLong("fid"), row.getString("fnumber"), row.getString("fname"));
        this.bizModelId = row.getLong("fbusinessmodelid");
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public List<Dimension> getDimensions() {
        // The live list, not a copy, so adds go into the data set.
        return dimensions;
    }

    private Dataset(DynamicObject dataset) {
        super(dataset.getLong("id"), dataset.getString("number"), dataset.getString("name"));
        // The business model field is read as a long id.
        this.bizModelId = dataset.getLong("businessmodel");
    }

    /** A data set object (eb_dataset) as the cache holds it, its dimensions left out; null gives null. */
    public static Dataset of(DynamicObject dataset) {
        return dataset == null ? null : new Dataset(dataset);
    }

    public static List<Dataset> of(DynamicObject[] datasets) {
        // One Dataset per element, in the array's order.
        List<Dataset> list = new ArrayList<>();
        for (DynamicObject dataset : datasets) {
            list.add(new Dataset(dataset));
        }
        return list;
    }
}
