// Stand-in for the planning base platform's business model of a model (a data set here), with its
// dimensions and the views each one uses.
package kd.epm.epbs.business.model.dimension;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class EpmBizModel extends EpmBaseInfo {
    private final long modelId;
    private long businessDomainId;
    private LocaleString description;
    private String type;
    private String enable;
    private List<BizModelDim> dims;

    public EpmBizModel(long id, String number, LocaleString name, long modelId) {
        super(id, number, name);
        this.modelId = modelId;
    }

    public long getModelId() {
        return modelId;
    }

    public long getBusinessDomainId() {
        return businessDomainId;
    }

    public void setBusinessDomainId(long businessDomainId) {
        this.businessDomainId = businessDomainId;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public List<BizModelDim> getDims() {
        return dims;
    }

    public void setDims(List<BizModelDim> dims) {
        this.dims = dims;
    }

    public static class BizModelDim {
        private Long dimensionId;
        private String dimNumber;
        private LocaleString dimName;
        private List<Long> views;
        private String createType;

        public Long getDimensionId() {
            return dimensionId;
        }

        public void setDimensionId(Long dimensionId) {
            this.dimensionId = dimensionId;
        }

        public String getDimNumber() {
            return dimNumber;
        }

        public void setDimNumber(String dimNumber) {
            this.dimNumber = dimNumber;
        }

        public LocaleString getDimName() {
            return dimName;
        }

        public void setDimName(LocaleString dimName) {
            this.dimName = dimName;
        }

        public List<Long> getViews() {
            return views;
        }

        public void setViews(List<Long> views) {
            this.views = views;
        }

        public String getCreateType() {
            return createType;
        }

        public void setCreateType(String createType) {
            this.createType = createType;
        }
    }
}
