/*
 * Queries the control dimensions of a model's business model and collects their dimension ids.
 */
package kd.epm.eb.control.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Budget control settings.
 */
public class BgControlUtils {

    /** The control dimensions set for a business model of a model (eb_bgcontroldim rows). */
    public static DynamicObjectCollection queryControlDimension(Long modelId, Long bizModelId) {
        // Both conditions must hold, so rows of the model's other business models are excluded.
        QFilter filter = new QFilter("model", "=", modelId).and("bizmodel", "=", bizModelId);
        // Only the dimension field is selected, which is the one field that getControlDimension
        // reads.
        return QueryServiceHelper.query("eb_bgcontroldim", "dimension", filter.toArray());
    }

    /** The dimension ids of control dimension rows. */
    public static Set<Long> getControlDimension(DynamicObjectCollection controlDimensions) {
        // A set, so a dimension listed twice appears once.
        Set<Long> dimensionIds = new HashSet<>();
        for (DynamicObject row : controlDimensions) {
            dimensionIds.add(row.getLong("dimension"));
        }
        return dimensionIds;
    }
}
