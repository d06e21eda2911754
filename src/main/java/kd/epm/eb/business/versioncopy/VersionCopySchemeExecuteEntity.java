/*
 * Holds the input of one version-copy run, which VersionCopyService reads. It supplies the model
 * for locks and records, the data sets to fall back on for a cube, and the conditions whose NORMAL
 * Entity entries become record rows.
 */
package kd.epm.eb.business.versioncopy;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

/**
 * One run of a version copy: the model, the business model whose data sets are copied and the conditions.
 */
public class VersionCopySchemeExecuteEntity {
    private Long modelId;
    private Long businessModelId;
    /**
     * Starts empty. copyData takes its first entry when no account of the range or source names a
     * data set, so such a run needs at least one.
     */
    private List<Dataset> dateSetList = new ArrayList<>();
    private List<VersionCopyConditionDto> versionCopyConditionDtoList = new ArrayList<>();

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBusinessModelId() {
        return businessModelId;
    }

    public void setBusinessModelId(Long businessModelId) {
        this.businessModelId = businessModelId;
    }

    public List<Dataset> getDateSetList() {
        return dateSetList;
    }

    public void setDateSetList(List<Dataset> dateSetList) {
        this.dateSetList = dateSetList;
    }

    public List<VersionCopyConditionDto> getVersionCopyConditionDtoList() {
        return versionCopyConditionDtoList;
    }

    public void setVersionCopyConditionDtoList(List<VersionCopyConditionDto> versionCopyConditionDtoList) {
        this.versionCopyConditionDtoList = versionCopyConditionDtoList;
    }

    @Override
    public String toString() {
        // Leaves out the data sets, so a logged run shows only the ids and the conditions.
        return "model " + modelId + ", business model " + businessModelId + ", conditions " + versionCopyConditionDtoList;
    }
}
