// Stand-in for the planning base platform's dimension of a model, with its views and view groups.
package kd.epm.epbs.business.model.dimension;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.epm.epbs.common.enums.model.DimTypeEnum;

public class EpmDimension extends EpmBaseInfo {
    private final DimTypeEnum type;
    private long modelId;
    private Integer dseq;
    private List<EpmView> views;

    public EpmDimension(long id, String number, LocaleString name, DimTypeEnum type) {
        super(id, number, name);
        this.type = type;
    }

    public DimTypeEnum getType() {
        return type;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public Integer getDseq() {
        return dseq;
    }

    public void setDseq(Integer dseq) {
        this.dseq = dseq;
    }

    public List<EpmView> getViews() {
        return views;
    }

    public void setViews(List<EpmView> views) {
        this.views = views;
    }
}
