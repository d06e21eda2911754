/*
 * Deletes chosen data-permission rows of one user or group across any number of dimension keys.
 * For each key the record's rows are copied, and each requested list of numbers removes the copied
 * rows that match it. The entry ids of removed rows, and the ids of records left empty, are
 * collected and deleted in one call at the end, so nothing is deleted until every key has been
 * matched.
 */
package kd.epm.eb.service.member;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;

/**
 * Deletes data-permission rows of a user or group: delMemberNumbers names, by dimension key (a
 * combination joined by '#'), the rows as lists of member (or property value) numbers, one per
 * dimension; a stored row in any view matches. A record left without rows goes too. The result holds
 * the number of rows deleted (delCount).
 */
public class DimMemberPermDelService extends AbstractDimMemberPermService {

    /**
     * Answers false; the uid and the parameter map are checked in executeService instead.
     */
    @Override
    protected boolean needDimAndUser() {
        return false;
    }

    @Override
    public void executeService(PermParam param) {
        Object value = param.params.get("delMemberNumbers");
        // A missing uid is reported first: with uid null the message names userNumber even if
        // delMemberNumbers is also empty.
        if (param.uid == null || !(value instanceof Map) || ((Map<?, ?>) value).isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("参数%1为空", "MemberQueryImpl_1", APP,
                    param.uid == null ? "userNumber" : "delMemberNumbers"));
        }
        Set<Long> entryIds = new HashSet<>(16);
        Set<Long> mainIds = new HashSet<>(4);
        int count = 0;
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            // A key such as "Entity#Account" gives [Entity, Account]; an entry's index picks its
            // dimension from this list.
            List<String> dimNums = Arrays.asList(String.valueOf(entry.getKey()).split("#"));
            DimMembPermRecord record = record(param, dimNums);
            // A key with no record for this user or group, or whose value is not a list, is
            // skipped and counts nothing.
            if (record == null || !(entry.getValue() instanceof List)) {
                continue;
            }
            // Works on a copy, so the record's own map keeps its size for the count below.
            Map<Integer, DimMembPermDetailRecord[]> rows = new LinkedHashMap<>(record.getAllDetailRecords());
            for (Object numbers : (List<?>) entry.getValue()) {
                // A bare number is taken as a one-number row, so a single-dimension key may list
                // plain numbers.
                List<?> wanted = numbers instanceof List ? (List<?>) numbers : Collections.singletonList(numbers);
                rows.values().removeIf(detail -> {
                    List<String> stored = new ArrayList<>(detail.length);
                    for (DimMembPermDetailRecord e : detail) {
                        stored.add(numberOf(param, dimNums.get(e.getIndex()), e));
                    }
                    // Rows match by the string form of the lists in entry order, so ["A", "B"]
                    // matches stored A then B but not B then A, and a number 100 matches a stored
                    // "100"; a row already removed cannot match again, so a duplicate counts once.
                    boolean match = stored.size() == wanted.size() && Objects.equals(stored.toString(), wanted.toString());
                    if (match) {
                        Arrays.stream(detail).forEach(e -> entryIds.add(e.getEntryId()));
                    }
                    return match;
                });
            }
            // Counts the rows removed from the copy: a record of 5 rows with 2 matched adds 2.
            count += record.getAllDetailRecords().size() - rows.size();
            if (rows.isEmpty()) {
                mainIds.add(record.getId());
            }
        }
        try (TXHandle tx = TX.required("DimMemberPermDelService")) {
            try {
                MembPermRecordUtil.delPermRecord(entryIds, mainIds);
            } catch (RuntimeException e) {
                // On a failed delete the handle is marked for rollback and the exception is
                // rethrown to the caller.
                tx.markRollback();
                throw e;
            }
        }
        Map<String, Object> result = new LinkedHashMap<>(2);
        result.put("delCount", count);
        resultData = result;
    }
}
