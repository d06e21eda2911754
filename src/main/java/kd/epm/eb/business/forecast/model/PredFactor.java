/*
 * Serializable bean of one forecasting factor. It is filled by binding the JSON objects
 * PredictParamFactorService.query builds (id, number, name, dimMembers), so its property names
 * must match those keys.
 */
package kd.epm.eb.business.forecast.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A forecasting factor of a data set: its members, dimension number to the member numbers its ranges cover.
 */
public class PredFactor implements Serializable {
    private Long id;
    private String number;
    private String name;
    /**
     * Already expanded: each list holds member numbers, not ranges.
     */
    private Map<String, List<String>> dimMembers;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, List<String>> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(Map<String, List<String>> dimMembers) {
        this.dimMembers = dimMembers;
    }
}
