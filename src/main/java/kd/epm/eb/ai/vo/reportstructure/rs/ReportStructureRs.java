/*
 * Holds a template's structure together with where its data lives, as a plain serializable bean.
 * dims reuses DimsItem, the same shape the tool session returns for template structures.
 */
package kd.epm.eb.ai.vo.reportstructure.rs;

import java.io.Serializable;
import java.util.List;

/**
 * A template's structure: the template, its model, the data set its accounts belong to, and its dimensions.
 */
public class ReportStructureRs implements Serializable {
    private String templateId;
    private String templateNumber;
    private String templateName;
    private String modelNumber;
    /**
     * Given as a number, like the data set numbers that DataTraceService.of() takes.
     */
    private String datasetNumber;
    /**
     * The template's dimensions, each of them carrying its area and its members in order.
     */
    private List<DimsItem> dims;

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getDatasetNumber() {
        return datasetNumber;
    }

    public void setDatasetNumber(String datasetNumber) {
        this.datasetNumber = datasetNumber;
    }

    public List<DimsItem> getDims() {
        return dims;
    }

    public void setDims(List<DimsItem> dims) {
        this.dims = dims;
    }
}
