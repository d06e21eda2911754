/*
 * Serializable bean carrying one series through a forecast: the input samples, the predicted
 * output, the period type and the state. It only holds values; BigDecimal keeps the amounts exact
 * with their scale.
 */
package kd.epm.eb.business.forecast.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * A prediction of one member combination: the sample periods (leaf period numbers) with their values, the
 * periods predicted with theirs, the period type (Y, Q or M) and the state.
 */
public class PredModel implements Serializable {
    /**
     * Dimension number to the single member number that fixes the combination.
     */
    private Map<String, String> dimMembers;
    private String periodType;
    private List<String> sampleIndexList;
    /**
     * Paired by position with sampleIndexList.
     */
    private List<BigDecimal> sampleValueList;
    private List<String> predIndexList;
    /**
     * Paired by position with predIndexList.
     */
    private List<BigDecimal> predValueList;
    private String status;

    public Map<String, String> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(Map<String, String> dimMembers) {
        this.dimMembers = dimMembers;
    }

    public String getPeriodType() {
        return periodType;
    }

    public void setPeriodType(String periodType) {
        this.periodType = periodType;
    }

    public List<String> getSampleIndexList() {
        return sampleIndexList;
    }

    public void setSampleIndexList(List<String> sampleIndexList) {
        this.sampleIndexList = sampleIndexList;
    }

    public List<BigDecimal> getSampleValueList() {
        return sampleValueList;
    }

    public void setSampleValueList(List<BigDecimal> sampleValueList) {
        this.sampleValueList = sampleValueList;
    }

    public List<String> getPredIndexList() {
        return predIndexList;
    }

    public void setPredIndexList(List<String> predIndexList) {
        this.predIndexList = predIndexList;
    }

    public List<BigDecimal> getPredValueList() {
        return predValueList;
    }

    public void setPredValueList(List<BigDecimal> predValueList) {
        this.predValueList = predValueList;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
