/*
 * Holds a model's id, number and report type, read from a model object or given directly. The EB
 * and BG checks compare the report type with the index of the matching ApplicationTypeEnum
 * constant. The isModelBy methods give the same answers as the isByModel ones, so either pair can
 * be called.
 */
package kd.epm.eb.common.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * A model (epm_model): id, number and the report type that names the application owning it.
 */
public class BizModel {
    private final Long id;
    private final String number;
    private final String reportType;

    /** From a model object holding id, number and reporttype. */
    public BizModel(DynamicObject model) {
        this(model.getLong("id"), model.getString("number"), model.getString("reporttype"));
    }

    public BizModel(Long id, String number, String reportType) {
        this.id = id;
        this.number = number;
        this.reportType = reportType;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /** A model of the EB application. */
    public boolean isEBByModel() {
        // The report type is the argument of equals, so a model with no report type answers false
        // for both applications.
        return ApplicationTypeEnum.EB.getIndex().equals(reportType);
    }

    /** A model of the new EB application (BG). */
    public boolean isNewEBByModel() {
        return ApplicationTypeEnum.BG.getIndex().equals(reportType);
    }

    /**
     * Same answer as isEBByModel.
     */
    public boolean isModelByEB() {
        return isEBByModel();
    }

    /**
     * Same answer as isNewEBByModel.
     */
    public boolean isModelByNewEB() {
        return isNewEBByModel();
    }
}
