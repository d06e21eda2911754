/*
 * Describes one permission record and the rows that hang off it. Its identity is fixed at
 * construction: id, model, dimension combination, user, business model and group. Only the
 * last-modified pair and the row map can change afterwards. The row map is null until
 * setAllDetailRecords is called, so readers must handle a record whose rows were never loaded.
 * Each map value is the DimMembPermDetailRecord array of one row.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.Date;
import java.util.Map;

import kd.epm.eb.common.permission.enums.PermGroupEnum;

/**
 * A member-permission record (t_eb_dimmembdataperm): a user's or group's permissions in a model on a
 * dimension or a combination (short numbers joined by '#') under a business model (0: none), and its
 * rows by sequence, each an entry per dimension of the combination.
 */
public class DimMembPermRecord {
    private final Long id;
    private final Long modelId;
    private final String dimNumsStr;
    private final Long uid;
    private final Long bizCtrlRangeId;
    private final PermGroupEnum permGrop;
    private Long modifierId;
    private Date modifyTime;
    /**
     * Keyed by row sequence and null until set. The map passed in is stored and returned as the
     * same instance, so a caller's later changes to it show through this record.
     */
    private Map<Integer, DimMembPermDetailRecord[]> allDetailRecords;

    public DimMembPermRecord(Long id, Long modelId, String dimNumsStr, Long uid, Long bizCtrlRangeId, PermGroupEnum permGrop,
                             Long modifierId, Date modifyTime) {
        this.id = id;
        this.modelId = modelId;
        this.dimNumsStr = dimNumsStr;
        this.uid = uid;
        this.bizCtrlRangeId = bizCtrlRangeId;
        this.permGrop = permGrop;
        this.modifierId = modifierId;
        this.modifyTime = modifyTime;
    }

    public Long getId() {
        return id;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getDimNumsStr() {
        return dimNumsStr;
    }

    public Long getUid() {
        return uid;
    }

    public Long getBizCtrlRangeId() {
        return bizCtrlRangeId;
    }

    public PermGroupEnum getPermGrop() {
        return permGrop;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    /** Marks the record as changed now by the user. */
    public void modified(Long modifierId, Date modifyTime) {
        // Both values are replaced in one call, so the pair always describes the same edit.
        this.modifierId = modifierId;
        this.modifyTime = modifyTime;
    }

    public Map<Integer, DimMembPermDetailRecord[]> getAllDetailRecords() {
        return allDetailRecords;
    }

    public void setAllDetailRecords(Map<Integer, DimMembPermDetailRecord[]> allDetailRecords) {
        this.allDetailRecords = allDetailRecords;
    }
}
