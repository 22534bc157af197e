/*
 * Reads property paths of an entity as the data permission checks name them: the multi-select
 * sub-key and a trailing name/number dropped, the field a data rule is set on, and the base-data
 * entity a property refers to (from the entity's metadata).
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * 实体属性解析
 */
public class EntityPropParser {

    private EntityPropParser() {
    }

    /**
     * 去掉多选基础资料的fbasedataid
     */
    public static String trimMultiBasedata(String propFullKey) {
        return propFullKey.replace(".fbasedataid", "");
    }

    /**
     * 去掉末尾的.name或.number
     */
    public static String trimLastNameAndNumberProperty(String propKey) {
        return propKey.replaceAll("\\.(name|number)$", "");
    }

    /**
     * 获取设置数据规则的字段：实体（或其分录）上的字段
     *
     * @param parentEntityNumber 实体编码
     * @param propKey            属性路径
     * @return 字段标识
     */
    public static String getDataRuleFieldKey(String parentEntityNumber, String propKey) {
        String[] keys = propKey.split("\\.");
        boolean inEntry = keys.length > 1
                && EntityMetadataCache.getDataEntityType(parentEntityNumber).getDeclaredProperty(keys[0]) instanceof EntryProp;
        return inEntry ? keys[0] + "." + keys[1] : keys[0];
    }

    /**
     * 获取属性的F7基础资料实体
     *
     * @param parentEntityNumber 实体编码
     * @param dataRuleKey        字段标识
     * @return 基础资料实体编码，不是基础资料时为空
     */
    public static String getPropF7EntityNumber(String parentEntityNumber, String dataRuleKey) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(parentEntityNumber);
        IDataEntityProperty prop = null;
        for (String key : dataRuleKey.split("\\.")) {
            prop = type.getDeclaredProperty(key);
            if (prop instanceof EntryProp) {
                type = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
            }
        }
        if (prop instanceof BasedataProp) {
            return ((BasedataProp) prop).getBaseEntityId();
        }
        return prop instanceof MulBasedataProp ? ((MulBasedataProp) prop).getBaseEntityId() : "";
    }
}
