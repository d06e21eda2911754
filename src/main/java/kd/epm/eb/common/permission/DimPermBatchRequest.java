/*
 * Carries a batch of member-permission changes as a plain serializable bean with getters and
 * setters: the model and business model it targets, the permission group code and the nested map
 * of rows. Each list element is one row, with one DimPermPojo per dimension of its key.
 */
package kd.epm.eb.common.permission;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A batch of member permissions to save: the model, the business model (by number, BGMD models), the
 * permission group (D: data, M: management) and the rows, by dimension number (a combination joined
 * by '#'), then "user" or "group", then the user's or group's number.
 */
public class DimPermBatchRequest implements Serializable {
    private Long modelId;
    private String bizModelNumber;
    /**
     * Defaults to 0 when no business model is set.
     */
    private Long bizModelId = 0L;
    private String permGroupEnum;
    /**
     * Starts empty; the LinkedHashMap keeps keys in the order they were added, and setPermMap
     * replaces the whole map.
     */
    private Map<String, Map<String, Map<String, List<DimPermPojo[]>>>> permMap = new LinkedHashMap<>();

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getBizModelNumber() {
        return bizModelNumber;
    }

    public void setBizModelNumber(String bizModelNumber) {
        this.bizModelNumber = bizModelNumber;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getPermGroupEnum() {
        return permGroupEnum;
    }

    public void setPermGroupEnum(String permGroupEnum) {
        this.permGroupEnum = permGroupEnum;
    }

    public Map<String, Map<String, Map<String, List<DimPermPojo[]>>>> getPermMap() {
        return permMap;
    }

    public void setPermMap(Map<String, Map<String, Map<String, List<DimPermPojo[]>>>> permMap) {
        this.permMap = permMap;
    }
}
