/*
 * Reads the stored data-permission records of a model and business model and builds two shapes of
 * the same rows: a flat list in resultData and a nested map in grouped, which getApiData hands
 * out. Each record is tied to a user or group number, and its dimension key is rebuilt from the
 * record's short numbers. Every row then becomes a list of entry maps whose flags come from perms.
 */
package kd.epm.eb.service.member;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.AbstractView;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;

/**
 * The stored data-permission rows of a model, of one dimension key and user or group when named: for
 * the API a list of rows (dimNumber, type "user" or "group", number, members), for the micro-service
 * in the form a batch takes them, by dimension key, type and number. A row's members are its entries
 * per dimension (number, viewNumber when in a view, member, read, write, give, include).
 */
public class DimMemberPermRecordQueryService extends AbstractDimMemberPermService {
    /**
     * Dimension key to "user" or "group" to number to rows; each row is the same list object as
     * the members of its flat row.
     */
    private final Map<String, Map<String, Map<String, List<List<Map<String, Object>>>>>> grouped = new LinkedHashMap<>(16);

    @Override
    protected Object getApiData() {
        return grouped;
    }

    @Override
    protected boolean needDimAndUser() {
        return false;
    }

    @Override
    public void executeService(PermParam param) {
        // With no dimNumber every dimension key is read; otherwise the '#' parts are turned into
        // the short-number string the records are stored under.
        String dimShortNums = param.dimNumber == null ? null
                : DimMembPermUtil.getDimShortNumsStr(param.modelCache, Arrays.asList(param.dimNumber.split("#")), false);
        List<Map<String, Object>> result = new ArrayList<>(16);
        // With uid null the records of every user and group are read.
        for (DimMembPermRecord record : MembPermRecordUtil.getPermRecords(param.modelId, param.bizModelId, dimShortNums,
                param.uid == null ? null : Collections.singleton(param.uid), PermGroupEnum.DATA)) {
            // A uid found among user numbers makes a user row; otherwise it is looked up among
            // groups, and one found in neither is skipped.
            boolean user = param.userNumbers.containsKey(record.getUid());
            String number = user ? param.userNumbers.get(record.getUid()) : param.groupNumbers.get(record.getUid());
            if (number == null) {
                continue;
            }
            List<String> dimNums = DimMembPermUtil.getDimNums(param.modelCache, record.getDimNumsStr());
            String dimKey = String.join("#", dimNums);
            // The nested maps are made on first use, so a key, type or number appears only when it
            // has rows.
            List<List<Map<String, Object>>> rows = grouped.computeIfAbsent(dimKey, k -> new LinkedHashMap<>(2))
                    .computeIfAbsent(user ? "user" : "group", k -> new LinkedHashMap<>(16)).computeIfAbsent(number, k -> new ArrayList<>());
            for (DimMembPermDetailRecord[] detail : record.getAllDetailRecords().values()) {
                List<Map<String, Object>> row = new ArrayList<>(detail.length);
                for (DimMembPermDetailRecord entry : detail) {
                    String dimNumber = dimNums.get(entry.getIndex());
                    Map<String, Object> map = new LinkedHashMap<>(8);
                    map.put("number", numberOf(param, dimNumber, entry));
                    // Only member entries look up a tree; a viewNumber is added only when that
                    // tree is a view.
                    AbstractTree tree = entry.isMember() ? tree(param, dimNumber, entry.getViewId()) : null;
                    if (tree instanceof AbstractView) {
                        map.put("viewNumber", tree.getNumber());
                    }
                    map.put("member", entry.isMember());
                    row.add(perms(map, entry.getPerm()));
                }
                rows.add(row);
                Map<String, Object> flat = new LinkedHashMap<>(4);
                flat.put("dimNumber", dimKey);
                flat.put("type", user ? "user" : "group");
                flat.put("number", number);
                flat.put("members", row);
                result.add(flat);
            }
        }
        resultData = result;
    }
}
