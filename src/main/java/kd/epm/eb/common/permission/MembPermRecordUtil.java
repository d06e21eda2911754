/*
 * Moves member-permission records between the epm database and DimMembPermRecord objects.
 * queryMain reads main rows into an id-ordered map, fillDetailRecord attaches each record's rows
 * of entries, and the save methods write main rows by merge and entries by insert, to the live
 * tables or their _bak copies. A row is the set of entries that share one main id and sequence,
 * one entry per dimension of the record's key, in index order. Saving an import stamps every
 * record, then writes mains and then entries inside one transaction, rolling back on a runtime
 * failure.
 */
package kd.epm.eb.common.permission;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.membpermlog.MembPermOpType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Reads and writes member-permission records: the main table t_eb_dimmembdataperm and its entries
 * t_eb_dimmembdatapermentry, or their backups (the _bak tables).
 */
public class MembPermRecordUtil {
    private static final Log log = LogFactory.getLog(MembPermRecordUtil.class);
    private static final String MAIN = "t_eb_dimmembdataperm";
    private static final String ENTRY = "t_eb_dimmembdatapermentry";
    /**
     * The column list every main-record query shares, so queryMain can read each row the same way.
     */
    private static final String SELECT_MAIN = "select fid, fmodelid, fdimnums, fuserid, fbizctrlrangeid, fpermgroup, fmodifierid, fmodifytime from " + MAIN;

    /** Every main record, without its rows. */
    public static Map<Long, DimMembPermRecord> readAllMainRecord() {
        return queryMain(SELECT_MAIN + " order by fid");
    }

    /**
     * The records of these users or groups in a model on the dimensions (numbers, a combination in its
     * order) under the business model, with their rows, by user or group.
     */
    public static Map<Long, DimMembPermRecord> getUsersPermRecord(Long modelId, Long bizModelId, List<String> dimNums,
                                                                 Collection<Long> uids, PermGroupEnum group) {
        // Records are keyed by user or group id; when one id has several records, the later one in
        // fid order wins, since put replaces.
        Map<Long, DimMembPermRecord> byUser = new HashMap<>(16);
        // An empty id collection returns an empty map without querying.
        if (!uids.isEmpty()) {
            // The key is built unsorted in the given order, so it matches only records stored with
            // the dimensions in that same order.
            getPermRecords(modelId, bizModelId, DimMembPermUtil.getDimShortNumsStr(ModelCacheContext.getOrCreate(modelId), dimNums, false),
                    uids, group).forEach(record -> byUser.put(record.getUid(), record));
        }
        return byUser;
    }

    /** The records of a model under the business model, with their rows; of a dimension key and of users or groups when given. */
    public static List<DimMembPermRecord> getPermRecords(Long modelId, Long bizModelId, String dimNumsStr, Collection<Long> uids, PermGroupEnum group) {
        // The model, business-model and group filters always apply. The key and id filters are
        // appended only when given, each adding its parameters in the same order as its
        // placeholders.
        StringBuilder sql = new StringBuilder(SELECT_MAIN).append(" where fmodelid = ? and fbizctrlrangeid = ? and fpermgroup = ?");
        List<Object> params = new ArrayList<>(Arrays.asList(modelId, IDUtils.toLong(bizModelId), group.getValue()));
        if (dimNumsStr != null) {
            sql.append(" and fdimnums = ?");
            params.add(dimNumsStr);
        }
        if (uids != null) {
            // One placeholder per id; for example, three ids give 'fuserid in (?,?,?)'.
            sql.append(" and fuserid in (").append(marks(uids.size())).append(")");
            params.addAll(uids);
        }
        Map<Long, DimMembPermRecord> records = queryMain(sql.append(" order by fid").toString(), params.toArray());
        // Entries are filled after the main query, so each returned record carries its rows.
        fillDetailRecord(records);
        return new ArrayList<>(records.values());
    }

    /** Of two records of the same key, the one changed last (the later id when the times agree). */
    public static DimMembPermRecord getNewRecord(DimMembPermRecord one, DimMembPermRecord other) {
        Date t1 = one.getModifyTime();
        Date t2 = other.getModifyTime();
        // A missing time counts as the earliest: null against a time gives -1 or 1, and two nulls
        // give 0.
        int cmp = t1 == null || t2 == null ? (t1 == null ? (t2 == null ? 0 : -1) : 1) : t1.compareTo(t2);
        if (cmp == 0) {
            // On equal times the larger id wins; if the ids also match, the first argument is
            // returned.
            cmp = one.getId().compareTo(other.getId());
        }
        return cmp >= 0 ? one : other;
    }

    /** Reads the rows of these records into them (rows by sequence, entries in dimension order). */
    public static void fillDetailRecord(Map<Long, DimMembPermRecord> records) {
        if (records.isEmpty()) {
            // An empty map returns at once, which also keeps an empty in-list out of the query
            // below.
            return;
        }
        // Every record first gets a fresh ordered map, so a record with no entries ends with an
        // empty map rather than its former rows or null.
        records.values().forEach(record -> record.setAllDetailRecords(new LinkedHashMap<>(16)));
        Map<String, List<DimMembPermDetailRecord>> rows = new LinkedHashMap<>(16);
        String sql = "select fentryid, fid, fseq, fmemberid, fviewid, fperm, fismember, findex from " + ENTRY
                + " where fid in (" + marks(records.size()) + ") order by fid, fseq, findex";
        try (DataSet ds = DB.queryDataSet("MembPermRecordUtil.detail", BgBaseConstant.epm, sql, records.keySet().toArray())) {
            for (Row row : ds) {
                DimMembPermDetailRecord detail = new DimMembPermDetailRecord(row.getLong("fid"), row.getLong("fentryid"),
                        row.getLong("fmemberid"), IDUtils.toLong(row.get("fviewid")), (byte) (int) row.getInteger("fperm"),
                        row.getInteger("fseq"), "1".equals(row.getString("fismember")), row.getInteger("findex"));
                // Entries are grouped by main id and sequence; for example, '42#3' collects all
                // entries of row 3 of record 42.
                rows.computeIfAbsent(detail.getMainId() + "#" + detail.getSeq(), k -> new ArrayList<>()).add(detail);
            }
        }
        // The first entry of each group gives its record and sequence, and the row is stored as an
        // array under that sequence.
        rows.values().forEach(list -> records.get(list.get(0).getMainId()).getAllDetailRecords()
                .put(list.get(0).getSeq(), list.toArray(new DimMembPermDetailRecord[0])));
    }

    /** Inserts or updates the main records, in the backup table with backup. */
    public static void batchSaveMainRecord(List<DimMembPermRecord> records, boolean backup) {
        List<Object[]> params = new ArrayList<>(records.size());
        for (DimMembPermRecord r : records) {
            // The business-model id goes through IDUtils.toLong and the group through its code,
            // the same forms the queries filter by.
            params.add(new Object[]{r.getId(), r.getModelId(), r.getDimNumsStr(), r.getUid(), IDUtils.toLong(r.getBizCtrlRangeId()),
                    r.getPermGrop().getValue(), r.getModifierId(), r.getModifyTime()});
        }
        // An empty list writes nothing.
        if (!params.isEmpty()) {
            // merge keyed on fid updates the main row with that id or inserts it, so saving a
            // record again overwrites its main row.
            DB.executeBatch(BgBaseConstant.epm, "merge into " + table(MAIN, backup) + " (fid, fmodelid, fdimnums, fuserid,"
                    + " fbizctrlrangeid, fpermgroup, fmodifierid, fmodifytime) key (fid) values (?, ?, ?, ?, ?, ?, ?, ?)", params);
        }
    }

    /** Writes the rows of the records, in the backup table with backup; with replace their former rows go first. */
    public static void saveDetailRecord(List<DimMembPermRecord> records, boolean replace, boolean backup) {
        List<Object[]> params = new ArrayList<>(16);
        for (DimMembPermRecord r : records) {
            // A record whose rows were never filled adds no entries, but with replace its former
            // entries are still deleted below.
            if (r.getAllDetailRecords() == null) {
                continue;
            }
            for (DimMembPermDetailRecord[] row : r.getAllDetailRecords().values()) {
                for (DimMembPermDetailRecord d : row) {
                    // Each entry is written under the record's id as fid, and isMember becomes '1'
                    // or '0', the form fillDetailRecord reads back.
                    params.add(new Object[]{d.getEntryId(), r.getId(), d.getSeq(), d.getMemberId(), IDUtils.toLong(d.getViewId()),
                            (int) d.getPerm(), d.isMember() ? "1" : "0", d.getIndex()});
                }
            }
        }
        // Deleting by fid before inserting clears every former entry of these records; doing it
        // after the insert would wipe the new entries too.
        if (replace) {
            List<Long> ids = new ArrayList<>();
            records.forEach(r -> ids.add(r.getId()));
            delete(table(ENTRY, backup), "fid", ids);
        }
        if (!params.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, "insert into " + table(ENTRY, backup)
                    + " (fentryid, fid, fseq, fmemberid, fviewid, fperm, fismember, findex) values (?, ?, ?, ?, ?, ?, ?, ?)", params);
        }
    }

    /** Deletes these rows' entries and these main records with all their entries. */
    public static void delPermRecord(Collection<Long> entryIds, Collection<Long> mainIds) {
        // Entries go before their main records, and each delete skips a null or empty collection,
        // so either argument may be empty.
        delete(ENTRY, "fentryid", entryIds);
        delete(ENTRY, "fid", mainIds);
        delete(MAIN, "fid", mainIds);
    }

    /**
     * Saves the records an import changed, with all their rows, as changed now by the current user, in
     * one transaction.
     */
    public static void batchSavePermRecord(List<DimMembPermRecord> records, List<String> dimNums, Long bizModelId, Long modelId,
                                           MembPermOpType opType) {
        if (records.isEmpty()) {
            return;
        }
        // One timestamp serves the whole batch, so every record saved together carries the same
        // modify time.
        Timestamp now = new Timestamp(TimeServiceHelper.now().getTime());
        // Stamping happens before the transaction, so the in-memory records keep the new modifier
        // and time even if the save rolls back.
        records.forEach(r -> r.modified(UserUtils.getUserId(), now));
        try (TXHandle tx = TX.required("MembPermRecordUtil.batchSavePermRecord")) {
            try {
                // Main rows go first, then each record's entries are replaced in full, all under
                // one transaction handle.
                batchSaveMainRecord(records, false);
                saveDetailRecord(records, true, false);
            } catch (RuntimeException e) {
                // The transaction is marked for rollback before the exception is rethrown, so the
                // writes already made in it are not kept.
                tx.markRollback();
                throw e;
            }
        }
        // This is reached only after the handle closes without an exception, so failed batches are
        // never logged.
        log.info("member permissions saved by " + opType.getName() + ": model " + modelId + ", business model " + bizModelId
                + ", dimensions " + dimNums + ", records " + records.size());
    }

    private static Map<Long, DimMembPermRecord> queryMain(String sql, Object... params) {
        Map<Long, DimMembPermRecord> records = new LinkedHashMap<>(16);
        try (DataSet ds = DB.queryDataSet("MembPermRecordUtil.main", BgBaseConstant.epm, sql, params)) {
            for (Row row : ds) {
                // The LinkedHashMap keeps rows in query order; a group code other than 'M', null
                // included, reads as DATA.
                records.put(row.getLong("fid"), new DimMembPermRecord(row.getLong("fid"), row.getLong("fmodelid"), row.getString("fdimnums"),
                        row.getLong("fuserid"), IDUtils.toLong(row.get("fbizctrlrangeid")), PermGroupEnum.getByValue(row.getString("fpermgroup")),
                        row.getLong("fmodifierid"), row.getDate("fmodifytime")));
            }
        }
        return records;
    }

    private static void delete(String table, String column, Collection<Long> ids) {
        // Null or empty id collections are skipped, so callers need not check them.
        if (ids != null && !ids.isEmpty()) {
            DB.update(BgBaseConstant.epm, "delete from " + table + " where " + column + " in (" + marks(ids.size()) + ")", ids.toArray());
        }
    }

    private static String table(String table, boolean backup) {
        // For example, t_eb_dimmembdataperm becomes t_eb_dimmembdataperm_bak.
        return backup ? table + "_bak" : table;
    }

    private static String marks(int count) {
        // For example, marks(3) gives '?,?,?'; the count must match the number of parameters
        // passed.
        return String.join(",", Collections.nCopies(count, "?"));
    }
}
