// Stand-in for the planning base platform's business domain of a model (a business model here).
package kd.epm.epbs.business.model.dimension;

import kd.bos.dataentity.entity.LocaleString;

public class EpmBusinessDomain extends EpmBaseInfo {
    private final long modelId;
    private int dseq;

    public EpmBusinessDomain(long id, String number, LocaleString name, long modelId) {
        super(id, number, name);
        this.modelId = modelId;
    }

    public long getModelId() {
        return modelId;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }
}
