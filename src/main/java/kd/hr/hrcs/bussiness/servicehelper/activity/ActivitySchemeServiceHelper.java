/*
 * Reads activity schemes (hrcs_activityscheme): a number and version, the business object whose
 * bills run through it (bizobj), and one actschemeentry row per activity. Each activity row holds
 * its settings (actinfo: bound business object, layout, task theme, sla, plugin), its domain
 * parameters (domainparam) and its field mapping (fieldmapping: srcfield of the business bill to
 * targetfield of the activity's bill).
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 活动方案数据服务
 */
public class ActivitySchemeServiceHelper {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hrcs_activityscheme");
    private static final String ENTRY = "actschemeentry";

    private ActivitySchemeServiceHelper() {
    }

    /**
     * 根据编号和版本获取活动方案
     *
     * @return 活动方案，不存在时为null
     */
    public static DynamicObject getByNumberAndVersion(String selectProperties, String number, String version) {
        return HELPER.queryOne(selectProperties,
                new QFilter[]{new QFilter("number", "=", number), new QFilter("version", "=", version)});
    }

    /**
     * 根据id获取活动方案
     */
    public static DynamicObject getByID(String selectProperties, Long id) {
        return HELPER.queryOne(selectProperties, id);
    }

    /**
     * 根据编号获取版本最高的活动方案
     */
    public static DynamicObject getLatestByNumber(String selectProperties, String number) {
        DynamicObject[] schemes = HELPER.query(selectProperties, new QFilter[]{new QFilter("number", "=", number)},
                "version desc");
        return schemes.length == 0 ? null : schemes[0];
    }

    /**
     * 获取方案中指定活动的领域参数
     */
    public static List<DynamicObject> getDomainParamByIdAndActivityId(Long schemeId, Long activityId) {
        return activityRows(getByID(ENTRY, schemeId), activityId, "domainparam");
    }

    /**
     * 获取方案中指定活动的字段映射
     */
    public static List<DynamicObject> getFieldMappingByIdAndActivityId(Long schemeId, Long activityId) {
        return activityRows(getByID(ENTRY, schemeId), activityId, "fieldmapping");
    }

    /**
     * 根据编号和版本获取活动方案，分录只保留指定活动
     *
     * @return 活动方案，不存在时为null
     */
    public static DynamicObject getByNumberAndVersionAndActivityId(String selectProperties, String number,
            String version, Long activityId) {
        DynamicObject scheme = getByNumberAndVersion(selectProperties, number, version);
        if (scheme != null) {
            scheme.getDynamicObjectCollection(ENTRY).removeIf(entry -> entry.getLong("activity.id") != activityId);
        }
        return scheme;
    }

    private static List<DynamicObject> activityRows(DynamicObject scheme, Long activityId, String rowsKey) {
        if (scheme == null) {
            return Collections.emptyList();
        }
        return scheme.getDynamicObjectCollection(ENTRY).stream()
                .filter(entry -> entry.getLong("activity.id") == activityId)
                .flatMap(entry -> entry.getDynamicObjectCollection(rowsKey).stream()).collect(Collectors.toList());
    }
}
