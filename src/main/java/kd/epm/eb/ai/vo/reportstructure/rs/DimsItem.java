/*
 * Holds one dimension of a template's structure as a plain serializable bean. EpmToolServiceImpl
 * returns lists of these per template and stores them as JSON in the session.
 */
package kd.epm.eb.ai.vo.reportstructure.rs;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A dimension of a template's structure: its area (page, row or col) and its members (number, name), in order.
 */
public class DimsItem implements Serializable {
    private String area;
    private String dimNumber;
    private String dimName;
    /**
     * Each map holds one member, and the list keeps the template's member order.
     */
    private List<Map<String, String>> members;

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public List<Map<String, String>> getMembers() {
        return members;
    }

    public void setMembers(List<Map<String, String>> members) {
        this.members = members;
    }
}
