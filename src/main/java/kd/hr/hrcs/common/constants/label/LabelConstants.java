/*
 * Entity numbers of the label data: label objects (number, name, mainentity: the main entity they
 * label), labels (number, name, labelobject, enable, status), label scenes (number, name, labelobject)
 * and label results (labelObjectId, policyId, taskNumber, topBizId, creator, createTime and the entry
 * labels: labelId, labelValueId, labelValueName, labelBizValue, from).
 */
package kd.hr.hrcs.common.constants.label;

/**
 * 标签实体常量
 */
public interface LabelConstants {

    String LABEL_OBJECT = "hrcs_labelobject";

    String LABEL = "hrcs_label";

    String LABEL_SCENE = "hrcs_labelscene";

    String LABEL_RESULT = "hrcs_labelresult";

    String LABELS = "labels";
}
