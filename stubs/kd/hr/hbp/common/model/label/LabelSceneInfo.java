// Stand-in for the HR platform's label scene model: a scene's id, number, name and label object.
package kd.hr.hbp.common.model.label;

import java.io.Serializable;

public class LabelSceneInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private Long labelObjectId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getLabelObjectId() {
        return labelObjectId;
    }

    public void setLabelObjectId(Long labelObjectId) {
        this.labelObjectId = labelObjectId;
    }
}
