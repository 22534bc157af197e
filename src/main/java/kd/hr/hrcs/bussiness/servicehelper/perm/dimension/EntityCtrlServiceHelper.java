/*
 * Reads the control scheme of an entity (hrcs_entityctrl): each entry row maps a property of the
 * entity (propkey) to the permission dimension that controls it, with its authority range. Also
 * tells a dynamic form or virtual entity (bos_entityobject modeltype DynamicFormModel or
 * VirtualEntityModel) from a stored one.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 实体管控方案服务
 */
public class EntityCtrlServiceHelper {

    private static final String CTRL_DIMENSION_FIELDS = "entryentity.propkey propkey,entryentity.propname propname,"
            + "entryentity.dimension.id dimensionId,entryentity.dimension.number dimensionNumber,"
            + "entryentity.dimension.name dimensionName,entryentity.authrange authrange";

    private EntityCtrlServiceHelper() {
    }

    /**
     * 获取实体属性的管控维度
     *
     * @param entityNumber 实体编码
     * @param propKey      属性标识
     * @return 管控维度（propkey、propname、dimensionId、dimensionNumber、dimensionName、authrange）
     */
    public static List<Map<String, Object>> getCtrlDimensionByEntity(String entityNumber, String propKey) {
        return queryCtrlDimensions(entityNumber, new QFilter("entryentity.propkey", "=", propKey));
    }

    /**
     * 获取实体属性与管控维度的映射
     *
     * @param entityNumber 实体编码
     * @return 属性标识 -> 管控维度
     */
    public static Map<String, Map<String, Object>> getPropDimensionMappingByEntity(String entityNumber) {
        Map<String, Map<String, Object>> mapping = new HashMap<>(16);
        for (Map<String, Object> dimension : queryCtrlDimensions(entityNumber, null)) {
            mapping.put((String) dimension.get("propkey"), dimension);
        }
        return mapping;
    }

    /**
     * 是否动态表单或虚拟实体
     *
     * @param bosEntityObject 实体对象（bos_entityobject）
     * @return 是否动态表单或虚拟实体
     */
    public static boolean isDynOrVir(DynamicObject bosEntityObject) {
        return bosEntityObject != null && (HRStringUtils.equals(bosEntityObject.getString("modeltype"), "DynamicFormModel")
                || HRStringUtils.equals(bosEntityObject.getString("modeltype"), "VirtualEntityModel"));
    }

    private static List<Map<String, Object>> queryCtrlDimensions(String entityNumber, QFilter entryFilter) {
        List<Map<String, Object>> dimensions = new ArrayList<>(16);
        for (DynamicObject row : new HRBaseServiceHelper("hrcs_entityctrl").queryOriginalCollection(CTRL_DIMENSION_FIELDS,
                new QFilter[]{new QFilter("entitytype", "=", entityNumber), entryFilter})) {
            if (row.get("propkey") != null) {
                dimensions.add(new HashMap<>(row.getValues()));
            }
        }
        return dimensions;
    }
}
