/*
 * Holds one cube cell as a map from dimension number to member number, plus its value. Both fields
 * are fixed at construction, and the getter returns the very map passed in, so later changes to
 * that map show through the cell.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.Map;

/**
 * One cell of a cube: its member number in each dimension, and its value.
 */
public class BGCell implements Serializable {
    private final Map<String, String> memberMap;
    private final Object value;

    public BGCell(Map<String, String> memberMap, Object value) {
        this.memberMap = memberMap;
        this.value = value;
    }

    /** Dimension number to member number. */
    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public Object getValue() {
        return value;
    }
}
