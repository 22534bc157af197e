// Stand-in for the HR platform transfer tool's field of a row: its name and value (text, a reference as a nested list of FieldBean, or an entry as a list of RowDataBean).
package kd.hr.hbp.business.init.model.transfer;

public class FieldBean {

    private final String fieldName;
    private Object fieldValue;

    public FieldBean(String fieldName, Object fieldValue) {
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(Object fieldValue) {
        this.fieldValue = fieldValue;
    }
}
