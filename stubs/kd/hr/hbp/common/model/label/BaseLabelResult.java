// Stand-in for the HR platform's label result model: one label value calculated for one business object.
package kd.hr.hbp.common.model.label;

import java.io.Serializable;

public class BaseLabelResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long topBizId;
    private Long labelId;
    private Long labelValueId;
    private String labelValueName;
    private String labelBizValue;

    public Long getTopBizId() {
        return topBizId;
    }

    public void setTopBizId(Long topBizId) {
        this.topBizId = topBizId;
    }

    public Long getLabelId() {
        return labelId;
    }

    public void setLabelId(Long labelId) {
        this.labelId = labelId;
    }

    public Long getLabelValueId() {
        return labelValueId;
    }

    public void setLabelValueId(Long labelValueId) {
        this.labelValueId = labelValueId;
    }

    public String getLabelValueName() {
        return labelValueName;
    }

    public void setLabelValueName(String labelValueName) {
        this.labelValueName = labelValueName;
    }

    public String getLabelBizValue() {
        return labelBizValue;
    }

    public void setLabelBizValue(String labelBizValue) {
        this.labelBizValue = labelBizValue;
    }
}
