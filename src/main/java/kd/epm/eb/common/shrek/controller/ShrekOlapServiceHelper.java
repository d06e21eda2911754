/*
 * Reads and writes cells of the cube that ShrekOlapUtils names for a data set, over a connection
 * named by the model number. Each call opens its own connection and closes it through
 * try-with-resources before returning, so no connection is shared between calls. A query returns
 * rows of members followed by the value. A save builds rows in that same layout from each BGCell's
 * member map, sends them all in one command, and only then records the audit.
 */
package kd.epm.eb.common.shrek.controller;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * The cube of a model's data set: connections, and its cells read and written.
 */
public class ShrekOlapServiceHelper {

    /** A connection to the model's OLAP database, where the data set's cube lives. */
    public static OlapConnection getConnection(BizModel model, Dataset dataset) {
        // Returns a new connection on every call; the caller owns it and must close it.
        return new OlapConnection(model.getNumber());
    }

    /**
     * The stored cells of the data set's cube whose member of each dimension in the filter is among
     * those given: per cell its members of the dimensions asked for, then its value.
     */
    public static List<Object[]> queryData(BizModel model, Dataset dataset, List<String> dimensions,
                                           Map<String, ? extends Collection<String>> filter) {
        SelectCommandInfo select = new SelectCommandInfo(ShrekOlapUtils.getCubeNumber(dataset), dimensions);
        // Each map entry restricts one dimension to its member numbers; an empty map adds no
        // filter.
        filter.forEach(select::addFilter);
        try (OlapConnection connection = getConnection(model, dataset)) {
            return connection.select(select);
        }
    }

    /** Writes the cells to the data set's cube, replacing their values or adding to them, and audits the save. */
    public static void saveData(BizModel model, Dataset dataset, List<String> dimensions, List<BGCell> cells, boolean increment) {
        String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
        SaveCommandInfo save = new SaveCommandInfo(cubeNumber, dimensions, increment);
        for (BGCell cell : cells) {
            // One slot per dimension plus one for the value. With dimensions [Entity, Account], a
            // cell becomes [its Entity member, its Account member, its value].
            Object[] row = new Object[dimensions.size() + 1];
            for (int i = 0; i < dimensions.size(); i++) {
                // Members are placed in the order of dimensions, the same list given to
                // SaveCommandInfo, so every slot lines up with its dimension.
                row[i] = cell.getMemberMap().get(dimensions.get(i));
            }
            row[dimensions.size()] = cell.getValue();
            save.addRow(row);
        }
        // The connection opens only after every row is built, and a single save command carries
        // all the cells.
        try (OlapConnection connection = getConnection(model, dataset)) {
            connection.save(save);
        }
        // Runs after the connection has closed, and only when save did not throw, so a failed save
        // is never audited.
        OlapDataAuditService.getInstance().enhanceCommandWithAudit(model.getNumber(), cubeNumber, save);
    }
}
