/*
 * Wraps the dimension numbers of one combination; the list is kept and returned as given, without
 * a copy.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.List;

/**
 * A combination of dimensions whose members are granted together (t_eb_permdimgroup).
 */
public class PermDimGroup {
    private final List<String> dimNums;

    public PermDimGroup(List<String> dimNums) {
        this.dimNums = dimNums;
    }

    public List<String> getDimNums() {
        return dimNums;
    }
}
