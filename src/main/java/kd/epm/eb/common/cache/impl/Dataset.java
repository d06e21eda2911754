package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;

/**
 * A data set of a model (t_eb_dataset): its business model and its dimensions in order.
 */
public class Dataset extends BaseCache {
    private final Long bizModelId;
    private final List<Dimension> dimensions = new ArrayList<>();

    public Dataset(Row row) {
        super(row.getLong("fid"), row.getString("fnumber"), row.getString("fname"));
        this.bizModelId = row.getLong("fbusinessmodelid");
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public List<Dimension> getDimensions() {
        return dimensions;
    }
}
