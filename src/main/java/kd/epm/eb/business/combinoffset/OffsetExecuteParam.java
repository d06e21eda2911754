/*
 * Holds the inputs of one offset run as final fields, which OffsetExecutor reads and also copies
 * into the run's log record.
 */
package kd.epm.eb.business.combinoffset;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * One offset run: the model, business model, data type and version, the dates the periods lie in,
 * and the merge nodes of an entity view.
 */
public class OffsetExecuteParam implements Serializable {
    private final Long modelId;
    private final Long bizModelId;
    private final String dataTypeNumber;
    private final String versionNumber;
    /**
     * A period counts only when it lies wholly between startDate and endDate.
     */
    private final Date startDate;
    private final Date endDate;
    /**
     * The entity view under which the children and descendants of each merge node are looked up.
     */
    private final Long viewId;
    /**
     * Entity numbers of the merge nodes, each offset on its own; the log stores them joined by
     * commas.
     */
    private final List<String> orgNumbers;

    public OffsetExecuteParam(Long modelId, Long bizModelId, String dataTypeNumber, String versionNumber, Date startDate,
                              Date endDate, Long viewId, List<String> orgNumbers) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.dataTypeNumber = dataTypeNumber;
        this.versionNumber = versionNumber;
        this.startDate = startDate;
        this.endDate = endDate;
        this.viewId = viewId;
        this.orgNumbers = orgNumbers;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public String getDataTypeNumber() {
        return dataTypeNumber;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Long getViewId() {
        return viewId;
    }

    public List<String> getOrgNumbers() {
        return orgNumbers;
    }
}
