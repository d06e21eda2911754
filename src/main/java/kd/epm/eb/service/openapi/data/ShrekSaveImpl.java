/*
 * Writes cells into the cube once ShrekBaseImpl.verify has run. Each cell becomes a BGCell that
 * names a storable member for every data set dimension. Only when all cells pass does a single
 * saveData call write them, replacing values or, after setIncrement(true), adding to them. One bad
 * cell therefore stops the whole request before anything is written.
 */
package kd.epm.eb.service.openapi.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.LogStats;

/**
 * The cube data API's save, replacing the cells' values or, with increment, adding to them.
 */
public class ShrekSaveImpl extends ShrekBaseImpl {
    /**
     * Stays false unless setIncrement is called before save, so the default is to replace values.
     */
    private boolean increment;

    public static ShrekSaveImpl get(LogStats stats) {
        return new ShrekSaveImpl(stats);
    }

    private ShrekSaveImpl(LogStats stats) {
        super(stats);
    }

    public ShrekSaveImpl setIncrement(boolean increment) {
        this.increment = increment;
        return this;
    }

    /**
     * params: modelNumber, datasetNumber, and cells: each the member number of every dimension of the
     * data set, by dimension number, and "value". Data is stored on leaf members, or on members that
     * store their own.
     */
    @SuppressWarnings("unchecked")
    public void save(Map<String, Object> params) {
        verify(params);
        List<Map<String, Object>> cells = (List<Map<String, Object>>) params.get("cells");
        if (cells == null || cells.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("参数%1为空", "ShrekBaseImpl_0", "epm-eb-mservice", "cells"));
        }
        List<BGCell> bgCells = new ArrayList<>(cells.size());
        for (Map<String, Object> cell : cells) {
            Map<String, String> memberMap = new LinkedHashMap<>();
            for (String dimNumber : dimensions) {
                // A cell that lacks a dimension fails here through getMember, so every cell must
                // name a member for each dimension of the data set.
                Member member = getMember(dimNumber, cell.get(dimNumber));
                // Parent members are refused unless they keep their own data.
                if (!member.isLeaf() && !member.isNoLeafStorage()) {
                    throw new KDBizException(ResManager.loadResFormat("维度%1的成员%2不是明细成员", "ShrekSaveImpl_0", "epm-eb-mservice", dimNumber, member.getNumber()));
                }
                memberMap.put(dimNumber, member.getNumber());
            }
            // The value is passed on as given, with no conversion; memberMap keys follow the data
            // set's dimension order.
            bgCells.add(new BGCell(memberMap, cell.get("value")));
        }
        stats.add("check " + bgCells.size());
        ShrekOlapServiceHelper.saveData(model, dataset, dimensions, bgCells, increment);
        stats.add(increment ? "saveIncrement" : "save");
    }
}
