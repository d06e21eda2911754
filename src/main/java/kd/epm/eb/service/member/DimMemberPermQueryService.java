/*
 * Lists one dimension's data permissions for a user or group as one row per member or property
 * value. Each stored row of the single-dimension record feeds add, keyed so that grants reaching
 * the same member in the same view share a row and OR their permission bits. The merged bits
 * become flags only after every grant is read, and the rows keep first-seen order.
 */
package kd.epm.eb.service.member;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.AbstractView;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.utils.IDUtils;

/**
 * The data permissions a user or group holds on the members of one dimension: a row per member (or
 * property value) with number, name, viewNumber (when granted in a view), member and its read, write,
 * give and include flags; a member granted with its descendants passes the permissions on to them.
 */
public class DimMemberPermQueryService extends AbstractDimMemberPermService {

    @Override
    protected boolean needDimAndUser() {
        return true;
    }

    @Override
    public void executeService(PermParam param) {
        // A '#' marks a combined key, which this single-dimension query refuses.
        if (param.dimNumber.contains("#")) {
            throw new KDBizException(ResManager.loadResFormat("%1参数%2不符合参数要求", "MemberQueryImpl_9", APP, "dimNumber", param.dimNumber));
        }
        DimMembPermRecord record = record(param, Collections.singletonList(param.dimNumber));
        Map<String, Map<String, Object>> rows = new LinkedHashMap<>(16);
        Map<String, Integer> perms = new LinkedHashMap<>(16);
        if (record != null) {
            for (DimMembPermDetailRecord[] detail : record.getAllDetailRecords().values()) {
                // A single-dimension row holds one entry; only the first is read.
                DimMembPermDetailRecord entry = detail[0];
                // Property values get key "P" plus the id, no name or view, and member false; one
                // whose number resolves to null is left out.
                if (!entry.isMember()) {
                    String number = numberOf(param, param.dimNumber, entry);
                    if (number != null) {
                        add(rows, perms, "P" + entry.getMemberId(), number, null, null, false, entry.getPerm());
                    }
                    continue;
                }
                AbstractTree tree = tree(param, param.dimNumber, entry.getViewId());
                Member granted = tree.getMember(entry.getMemberId());
                // With the DATAPERMEXTENDS bit set, the rows come from tree.getMembers over range
                // ALL from the granted member; otherwise from the granted member alone, or from
                // none if the tree does not hold it.
                List<Member> members = (entry.getPerm() & DimMembPermType.DATAPERMEXTENDS.getValue()) != 0
                        ? tree.getMembers(granted, RangeEnum.ALL.getIndex(), 0) : granted == null ? new ArrayList<>() : Collections.singletonList(granted);
                String viewNumber = tree instanceof AbstractView ? tree.getNumber() : null;
                for (Member member : members) {
                    // Key viewId!memberId: the same member granted in two views gives two rows.
                    add(rows, perms, IDUtils.toLong(entry.getViewId()) + "!" + member.getId(), member.getNumber(), member.getName(), viewNumber, true, entry.getPerm());
                }
            }
        }
        rows.forEach((key, row) -> perms(row, perms.get(key)));
        resultData = new ArrayList<>(rows.values());
    }

    /**
     * Creates the row on the first use of a key, rewrites its fields on later ones, and ORs perm
     * into the key's bits: grants 1 and 2 on one member leave 3.
     */
    private static void add(Map<String, Map<String, Object>> rows, Map<String, Integer> perms, String key, String number, String name,
                            String viewNumber, boolean member, int perm) {
        Map<String, Object> row = rows.computeIfAbsent(key, k -> new LinkedHashMap<>(8));
        row.put("number", number);
        row.put("name", name);
        if (viewNumber != null) {
            row.put("viewNumber", viewNumber);
        }
        row.put("member", member);
        perms.merge(key, perm, (a, b) -> a | b);
    }
}
