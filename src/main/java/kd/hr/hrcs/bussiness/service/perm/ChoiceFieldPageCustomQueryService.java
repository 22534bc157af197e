/*
 * Lists the selectable properties of an entity for the field choice page: one map per property with
 * field_id (the property key, "entry.key" for a property of an entry) and field_name (its display
 * name, else its key). Properties of the entries are listed only when the custom parameter
 * param_ifShowSonEntityProp is "true". The page's other parameters do not narrow the list.
 */
package kd.hr.hrcs.bussiness.service.perm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/**
 * 字段选择页面自定义查询服务
 */
public class ChoiceFieldPageCustomQueryService {

    /**
     * 解析实体（及分录）的可选属性
     *
     * @param entityType   实体或分录类型
     * @param parentProp   所属分录属性，实体本身为null
     * @param customParams 页面自定义参数
     * @param filter       过滤条件
     * @param props        已解析的属性，结果追加于此
     * @return 属性列表（field_id、field_name）
     */
    public List<Map<String, String>> parsePropertySub(DynamicObjectType entityType, EntryProp parentProp,
            Map<String, Object> customParams, String filter, List<Map<String, String>> props) {
        boolean showSonEntityProp = Boolean.TRUE.toString().equals(customParams.get("param_ifShowSonEntityProp"));
        for (IDataEntityProperty prop : entityType.getProperties()) {
            if (prop instanceof EntryProp) {
                if (showSonEntityProp) {
                    parsePropertySub(((EntryProp) prop).getDynamicCollectionItemPropertyType(), (EntryProp) prop,
                            customParams, filter, props);
                }
                continue;
            }
            Map<String, String> propMap = new HashMap<>(2);
            propMap.put("field_id", parentProp == null ? prop.getName() : parentProp.getName() + "." + prop.getName());
            propMap.put("field_name", prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().getLocaleValue());
            props.add(propMap);
        }
        return props;
    }
}
