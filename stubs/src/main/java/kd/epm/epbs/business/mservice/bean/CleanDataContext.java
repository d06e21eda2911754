// Stand-in for the planning base platform's request to clear a business model's data: the model, the
// business model (a data set of the module) and the member scopes (dimension number -> member numbers).
package kd.epm.epbs.business.mservice.bean;

import java.util.Map;
import java.util.Set;

public class CleanDataContext {
    private Long modelId;
    private Long bizModelId;
    private Map<String, Set<String>> dimMemScopes;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Map<String, Set<String>> getDimMemScopes() {
        return dimMemScopes;
    }

    public void setDimMemScopes(Map<String, Set<String>> dimMemScopes) {
        this.dimMemScopes = dimMemScopes;
    }
}
