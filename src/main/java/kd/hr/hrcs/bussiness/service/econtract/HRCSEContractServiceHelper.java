/*
 * Contract helpers: the display mask of a date or time field (of the entity or of one of its entries),
 * as the entity's metadata declares it.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * 电子合同服务工具
 */
public class HRCSEContractServiceHelper {

    private HRCSEContractServiceHelper() {
    }

    /**
     * 获取日期、时间字段的显示格式
     *
     * @param entityNumber 实体编码
     * @param fieldKey     字段标识（单据头或分录字段）
     * @return 显示格式，如 YYYY-MM-DD、HH:mm:ss；未配置时为null
     */
    public static String getTimeMask(String entityNumber, String fieldKey) {
        DynamicProperty property = findProperty(EntityMetadataCache.getDataEntityType(entityNumber).getProperties(), fieldKey);
        return property == null ? null : property.getMask();
    }

    private static DynamicProperty findProperty(DataEntityPropertyCollection properties, String fieldKey) {
        for (IDataEntityProperty property : properties) {
            if (property.getName().equals(fieldKey)) {
                return property instanceof DynamicProperty ? (DynamicProperty) property : null;
            }
            if (property instanceof EntryProp) {
                DynamicProperty found = findProperty(((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties(), fieldKey);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
