/*
 * Form-level facts the permission checks need: the permission item checked in place of another on an
 * entity whose permission fields are virtual (hrcs_virfieldentity), and the entity a property's
 * values come from as the entity's control scheme records it (the entity of the property's dimension).
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 动态表单助手
 */
public class DynamicFormHelper {

    private DynamicFormHelper() {
    }

    /**
     * 虚字段实体的权限项转为新权限项，其他实体原样返回
     *
     * @param entityNumber 实体编码
     * @param permItemId   权限项id
     * @return 权限项id
     */
    public static String convertVirFieldEntityNewPermItem(String entityNumber, String permItemId) {
        DynamicObject virField = new HRBaseServiceHelper("hrcs_virfieldentity").queryOriginalOne("newpermitem",
                new QFilter[]{new QFilter("entitytype", "=", entityNumber), new QFilter("permitem", "=", permItemId)});
        return virField == null ? permItemId : virField.getString("newpermitem");
    }

    /**
     * 获取属性取值的基础资料实体
     *
     * @param entityNumber 实体编码
     * @param propKey      属性标识
     * @return 基础资料实体编码，没有时为空
     */
    public static String getPropTypeFromDynamicForm(String entityNumber, String propKey) {
        DynamicObject propDim = new HRBaseServiceHelper("hrcs_entityctrl").queryOriginalOne("entryentity.dimension.entitytype.id",
                new QFilter[]{new QFilter("entitytype", "=", entityNumber), new QFilter("entryentity.propkey", "=", propKey)});
        return propDim == null ? "" : propDim.getString("entryentity.dimension.entitytype.id");
    }
}
