/*
 * Runs as an upgrade step that removes duplicate main member permission records. Records sharing
 * model, dimension numbers, user, business control range and permission group count as duplicates.
 * `getNewRecord` picks the one to keep; the others have their details loaded in batches. Those
 * others are backed up and then deleted inside one transaction.
 */
package kd.epm.eb.service.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.params.ParamServiceHelper;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.utils.base.BatchUtils;
import kd.epm.eb.common.utils.convert.Convert;

import org.apache.commons.collections4.MapUtils;

public class DelRepMemberPermService implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String beforeVersion, String curVersion, String dbKey, String sqlFile) {
        // Starts as success, so both early returns (no records, or no duplicates) report success
        // without touching the database.
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        Map<Long, DimMembPermRecord> allMainRecord = MembPermRecordUtil.readAllMainRecord();
        if (allMainRecord.isEmpty()) {
            return result;
        }
        Map<String, DimMembPermRecord> mainRecordMap = new HashMap<>(16);
        Map<Long, DimMembPermRecord> toDelRecords = new HashMap<>(16);
        allMainRecord.forEach((id, record) -> {
            // Fields are joined with "!" into one key.
            String key = record.getModelId() + "!" + record.getDimNumsStr() + "!" + record.getUid() +
                    "!" + record.getBizCtrlRangeId() + "!" + record.getPermGrop().getValue();
            DimMembPermRecord existingRecord = mainRecordMap.get(key);
            if (existingRecord != null) {
                // When `getNewRecord` returns the record already held, the current one is marked
                // for deletion; otherwise the held one is marked and the current one takes its
                // place. With three duplicates A, B, C where C wins each time, A and then B are
                // marked and C stays.
                DimMembPermRecord newRecord = MembPermRecordUtil.getNewRecord(existingRecord, record);
                if (newRecord.getId().equals(existingRecord.getId())) {
                    toDelRecords.put(record.getId(), record);
                } else {
                    toDelRecords.put(existingRecord.getId(), existingRecord);
                    mainRecordMap.put(key, record);
                }
            } else {
                mainRecordMap.put(key, record);
            }
        });
        if (toDelRecords.isEmpty()) {
            return result;
        }
        // Holds the same record objects as `toDelRecords`, taken before their details are loaded.
        List<DimMembPermRecord> backRecordList = new ArrayList<>(toDelRecords.values());

        // 加载明细
        if (MapUtils.isNotEmpty(toDelRecords)) {
            // Batch size comes from the PERMISSION_SPLIT parameter, with 999 given as the fallback
            // to both the query and the conversion.
            int permissionSplitInt = Convert.toInt(ParamServiceHelper.queryParam("PERMISSION_SPLIT", "999"), 999);
            // Each batch of entries is rebuilt into an id-to-record map, the form
            // `fillDetailRecord` takes.
            BatchUtils.batchConsume(new ArrayList<>(toDelRecords.entrySet()), permissionSplitInt,
                    batch -> MembPermRecordUtil.fillDetailRecord(batch.stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))));
        }

        // Backup and delete share one transaction. A failure marks it for rollback, so the backup
        // is not kept without the delete. The result then carries false and the exception message.
        try (TXHandle transactionStatus = TX.required("DelRepMemberPermService")) {
            try {
                // 1. 备份待删除的记录
                MembPermRecordUtil.batchSaveMainRecord(backRecordList, true);
                MembPermRecordUtil.saveDetailRecord(backRecordList, false, true);
                // 2. 删除相同的记录
                MembPermRecordUtil.delPermRecord(null, toDelRecords.keySet());
            } catch (Exception e) {
                transactionStatus.markRollback();
                result.setSuccess(false);
                result.setLog(e.getMessage());
            }
        }

        return result;
    }
}
