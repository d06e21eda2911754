// Stand-in for the planning base platform's business domain of a model (a business model here).
package kd.epm.epbs.business.model.dimension;

import kd.bos.dataentity.entity.LocaleString;

public class EpmBusinessDomain {
    private final long id;
    private final String number;
    private final LocaleString name;
    private final long modelId;
    private int dseq;

    public EpmBusinessDomain(long id, String number, LocaleString name, long modelId) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.modelId = modelId;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return name;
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
