/*
 * A plain bean with no validation or defaults: every field starts null, and the setters keep the
 * caller's lists and maps as given, so later edits to them show through the getters. The fixed
 * lists name the common ranges and differences by number, and the two maps carry the same kinds of
 * settings for any other dimension.
 */
package kd.epm.eb.service.versioncopy;

import java.util.List;
import java.util.Map;

/**
 * A version-copy request: the model and business model, the range copied (periods, data types, entities,
 * or any dimension's members in conditionMap) and what differs between source and target (versions, audit
 * trails, or any dimension's member in variationInfoMap).
 */
public class VersionCopyExecuteRequestEntry {
    private String modelNumber;
    private String businessModelNumber;
    /**
     * Source and target version numbers; the copy reads from the first and writes into the second.
     */
    private String srcVersion;
    private String targetVersion;
    /**
     * Period numbers limiting the copied range; the getter and setter use the same spelling.
     */
    private List<String> priodNumbers;
    private List<String> datatypeNumbers;
    private List<String> entityNumbers;
    /**
     * Audit trail numbers, held as separate lists for the source side and for the target side.
     */
    private List<String> srcTrial;
    private List<String> tarTrial;
    /**
     * The type fixes only the shape: each key maps to a list of string maps, so several entries
     * can be given under one key. Nothing in this class checks the keys of the inner maps.
     */
    private Map<String, List<Map<String, String>>> conditionMap;
    /**
     * Three levels of string keys ending in a string value; this class only stores the map, so the
     * meaning of each level rests with the code that fills and reads it.
     */
    private Map<String, Map<String, Map<String, String>>> variationInfoMap;

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getBusinessModelNumber() {
        return businessModelNumber;
    }

    public void setBusinessModelNumber(String businessModelNumber) {
        this.businessModelNumber = businessModelNumber;
    }

    public String getSrcVersion() {
        return srcVersion;
    }

    public void setSrcVersion(String srcVersion) {
        this.srcVersion = srcVersion;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public void setTargetVersion(String targetVersion) {
        this.targetVersion = targetVersion;
    }

    public List<String> getPriodNumbers() {
        return priodNumbers;
    }

    public void setPriodNumbers(List<String> priodNumbers) {
        this.priodNumbers = priodNumbers;
    }

    public List<String> getDatatypeNumbers() {
        return datatypeNumbers;
    }

    public void setDatatypeNumbers(List<String> datatypeNumbers) {
        this.datatypeNumbers = datatypeNumbers;
    }

    public List<String> getEntityNumbers() {
        return entityNumbers;
    }

    public void setEntityNumbers(List<String> entityNumbers) {
        this.entityNumbers = entityNumbers;
    }

    public List<String> getSrcTrial() {
        return srcTrial;
    }

    public void setSrcTrial(List<String> srcTrial) {
        this.srcTrial = srcTrial;
    }

    public List<String> getTarTrial() {
        return tarTrial;
    }

    public void setTarTrial(List<String> tarTrial) {
        this.tarTrial = tarTrial;
    }

    public Map<String, List<Map<String, String>>> getConditionMap() {
        return conditionMap;
    }

    public void setConditionMap(Map<String, List<Map<String, String>>> conditionMap) {
        this.conditionMap = conditionMap;
    }

    public Map<String, Map<String, Map<String, String>>> getVariationInfoMap() {
        return variationInfoMap;
    }

    public void setVariationInfoMap(Map<String, Map<String, Map<String, String>>> variationInfoMap) {
        this.variationInfoMap = variationInfoMap;
    }
}
