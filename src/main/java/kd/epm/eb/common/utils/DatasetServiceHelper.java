/*
 * Reads data sets and their dimensions straight from the tables with SQL, and loads data set
 * entities through the platform ORM. The dimension queries share one row layout (id, number, view
 * id), which one private method maps into Dimension objects. The id queries share another private
 * method, which turns the first column of each row into a Long. Dimension lookups are instance
 * methods reached through the singleton, while id lookups are static. getDataSetIdByBizModelId
 * bridges the two by calling the static batch lookup with a single business model.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.Dimension;

/**
 * Data sets (eb_dataset) of models and business models, and the dimensions they use.
 */
public class DatasetServiceHelper {
    private static final DatasetServiceHelper INSTANCE = new DatasetServiceHelper();
    /**
     * The view id is coalesced to 0, so a row without a view still reads as a Long rather than
     * null.
     */
    private static final String DIMENSIONS = "select d.fid, d.fnumber, coalesce(v.fviewid, 0) fviewid from t_eb_viewentry v"
            + " join t_eb_dimension d on d.fid = v.fdimensionid";

    public static DatasetServiceHelper getInstance() {
        return INSTANCE;
    }

    /** The dimensions of a business model, in its order, each with the view it uses. */
    public List<Dimension> listDimensionBybizmodelId(Long bizModelId) {
        // View entries are keyed by business model id in v.fid. Only dimensions that have a view
        // entry under that business model are listed, in the entry's sequence.
        return dimensions(DIMENSIONS + " where v.fid = ? order by v.fseq", bizModelId);
    }

    /** The dimensions of a data set, in its order, each with the view its business model uses. */
    public List<Dimension> listDimensionByDatasetId(Long datasetId) {
        // Starts from the data set's own dimension list, so every dimension of the set appears, in
        // its order. The left join adds the view that the set's business model gives that
        // dimension; a dimension without one gets view 0.
        return dimensions("select d.fid, d.fnumber, coalesce(v.fviewid, 0) fviewid from t_eb_datasetdim e join t_eb_dataset s on s.fid = e.fid"
                + " join t_eb_dimension d on d.fid = e.fdimensionid left join t_eb_viewentry v on v.fid = s.fbusinessmodelid"
                + " and v.fdimensionid = e.fdimensionid where e.fid = ? order by e.fseq", datasetId);
    }

    private List<Dimension> dimensions(String sql, Long id) {
        List<Dimension> list = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("DatasetServiceHelper.dimensions", BgBaseConstant.epm, sql, new Object[]{id})) {
            // Try-with-resources closes the data set even if building a Dimension throws partway
            // through.
            for (Row row : ds) {
                list.add(new Dimension(row.getLong("fid"), row.getString("fnumber"), row.getLong("fviewid")));
            }
        }
        return list;
    }

    /** The ids of a model's data sets, in id order. */
    public static Long[] queryDatasetIds(Long modelId) {
        // An unknown model yields an empty array, never null.
        return ids("select fid from t_eb_dataset where fmodelid = ? order by fid", modelId).toArray(new Long[0]);
    }

    /** The business model a data set belongs to, 0 when none. */
    public static Long getBusModelIdByDataset(Long datasetId) {
        // The column goes through IDUtils.toLong, so a null business model also gives 0, the same
        // answer as an unknown data set.
        List<Long> ids = ids("select fbusinessmodelid from t_eb_dataset where fid = ?", datasetId);
        return ids.isEmpty() ? 0L : ids.get(0);
    }

    /** The ids of the data sets of these business models, in id order. */
    public static List<Long> getDataSetIdByBusModelIds(Collection<Long> bizModelIds) {
        List<Long> ids = new ArrayList<>();
        // Runs one query per business model. Each model's data sets are listed in id order, and
        // the groups follow the order of the input. A business model given twice has its data sets
        // listed twice, and an empty collection yields an empty list.
        for (Long bizModelId : bizModelIds) {
            ids.addAll(ids("select fid from t_eb_dataset where fbusinessmodelid = ? order by fid", bizModelId));
        }
        return ids;
    }

    private static List<Long> ids(String sql, Long id) {
        List<Long> ids = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("DatasetServiceHelper.ids", BgBaseConstant.epm, sql, new Object[]{id})) {
            // Converting through IDUtils.toLong makes a null or non-numeric column 0 instead of
            // failing.
            ds.forEach(row -> ids.add(IDUtils.toLong(row.get(0))));
        }
        return ids;
    }

    public static DynamicObject loadDatasets(Long datasetId) {
        // Loads the whole entity by id.
        return BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
    }

    public static DynamicObject[] loadDatasets(Long[] datasetIds) {
        // Loads only id, number, name and businessmodel, with one query for all the ids.
        return BusinessDataServiceHelper.load("eb_dataset", "id,number,name,businessmodel", new QFilter("id", "in", datasetIds).toArray());
    }

    /** The ids of the data sets of a business model, in id order. */
    public List<Long> getDataSetIdByBizModelId(Long bizModelId) {
        return getDataSetIdByBusModelIds(Collections.singletonList(bizModelId));
    }
}
