// Stand-in for the HR platform transfer tool's row of data: its fields, and the error prompts the tool gives it after validation.
package kd.hr.hbp.business.init.model.transfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RowDataBean {

    private final List<FieldBean> fieldBeanList;
    private List<TransferFieldErrPromptBo> errPromptList = Collections.emptyList();

    public RowDataBean(List<FieldBean> fieldBeanList) {
        this.fieldBeanList = fieldBeanList;
    }

    public List<FieldBean> getFieldBeanList() {
        return fieldBeanList;
    }

    public List<TransferFieldErrPromptBo> getErrPromptList() {
        return errPromptList;
    }

    public void setErrPromptList(List<TransferFieldErrPromptBo> errPromptList) {
        this.errPromptList = errPromptList;
    }

    /** The first field of that name, or null. */
    public FieldBean getFieldBean(String fieldName) {
        return fieldBeanList.stream().filter(field -> fieldName.equals(field.getFieldName())).findFirst().orElse(null);
    }

    /** The value at a dotted path through nested fields ("labelobject.number"), or null. */
    public Object getFieldValue(String path) {
        Object value = fieldBeanList;
        for (String name : path.split("\\.")) {
            if (!(value instanceof List)) {
                return null;
            }
            value = ((List<?>) value).stream().filter(field -> field instanceof FieldBean && name.equals(((FieldBean) field).getFieldName()))
                    .map(field -> ((FieldBean) field).getFieldValue()).findFirst().orElse(null);
        }
        return value;
    }

    /** The entry rows a field holds (none when the field is null or holds no rows). */
    public static List<RowDataBean> entryRows(FieldBean field) {
        List<RowDataBean> rows = new ArrayList<>();
        if (field != null && field.getFieldValue() instanceof List) {
            ((List<?>) field.getFieldValue()).stream().filter(RowDataBean.class::isInstance).forEach(row -> rows.add((RowDataBean) row));
        }
        return rows;
    }
}
