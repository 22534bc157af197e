/*
 * The data permission checks: the custom parameters they read, the properties an entity's control
 * scheme restricts, and the row filter of a user: the rows one role relation may see hold the
 * relation's dimension values on every restricted property and one of the role's data rules; a
 * user sees the rows of any of the relations; null means no restriction.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.Maps;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRBizPermServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.UserRoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;
import kd.hr.hrcs.common.constants.MethodSource;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * 权限校验服务
 */
public class PermCheckService {

    private static final Log LOGGER = LogFactory.getLog(PermCheckService.class);
    /**
     * 自定义参数：展开下级组织所用的结构方案（组织视图）id
     */
    public static final String STRUCT_PROJECT_KEY = "hr_dataperm_structproject";

    private PermCheckService() {
    }

    /**
     * 结构方案参数转为Long
     *
     * @param customParam 自定义参数
     */
    public static void convertCustomParamStructProjectType(Map<String, Object> customParam) {
        // Callers may pass the view id as text, and getStructProject casts to Long, so this must
        // run first. Null and Long values stay as they are. Blank text is removed, so the check
        // function id is used instead. Other values are trimmed and parsed (" 11 " becomes 11L);
        // non-numeric text throws NumberFormatException.
        Object structProject = customParam.get(STRUCT_PROJECT_KEY);
        if (structProject == null || structProject instanceof Long) {
            return;
        }
        if (HRStringUtils.isBlank(structProject.toString())) {
            customParam.remove(STRUCT_PROJECT_KEY);
        } else {
            customParam.put(STRUCT_PROJECT_KEY, Long.valueOf(structProject.toString().trim()));
        }
    }

    /**
     * 自定义参数是否声明拥有全部权限
     *
     * @param customParam 自定义参数
     * @return hr_dataperm_hasall为true时为true
     */
    public static boolean isCustomParamHasAll(Map<String, Object> customParam) {
        // A missing key yields "null", which parses as false. Only a Boolean true or the text
        // "true" in any case gives true.
        return Boolean.parseBoolean(String.valueOf(customParam.get("hr_dataperm_hasall")));
    }

    /**
     * 展开下级组织所用的组织视图：自定义参数的结构方案，否则实体校验的业务职能
     *
     * @param customParam  自定义参数
     * @param entityNumber 实体编码
     * @return 组织视图id
     */
    public static Long getStructProject(Map<String, Object> customParam, String entityNumber) {
        // The cast needs a Long here, which convertCustomParamStructProjectType ensures for text
        // values. When the parameter is absent, the entity's check function id is used as the
        // view.
        Object structProject = customParam.get(STRUCT_PROJECT_KEY);
        return structProject != null ? (Long) structProject : DimServiceWithCache.getCheckFuncIdWithCache(null, entityNumber);
    }

    /**
     * 实体管控方案在来源（列表/F7）上管控的属性及其维度
     *
     * @param entityNumber 实体编码
     * @param methodSource 来源
     * @return 属性 -> 维度id
     */
    public static Map<String, Long> getCtrlPropDims(String entityNumber, String methodSource) {
        // F7 calls take entries with authrange "2" or "3". Any other source, null included, takes
        // "1" or "3". So an entry with "3" restricts both, and one with "2" restricts only F7
        // choices.
        List<String> sourceRanges = Arrays.asList(MethodSource.METHOD_F7.getCode().equals(methodSource) ? "2" : "1", "3");
        Map<String, Long> propDims = Maps.newHashMap();
        EntityCtrlServiceHelper.getPropDimensionMappingByEntity(entityNumber).forEach((propKey, dimension) -> {
            if (sourceRanges.contains(dimension.get("authrange"))) {
                propDims.put(propKey, (Long) dimension.get("dimensionId"));
            }
        });
        return propDims;
    }

    /**
     * 查询角色在实体上的数据规则（权限项为空时为任一权限项）
     *
     * @return 数据规则json
     */
    public static List<String> queryDataRules(Collection<String> roleIds, String entityNumber, String permItemId) {
        // When an item is given, rules for that item and rules with no item both match. Rules with
        // empty text are dropped, so a role whose rules are all blank counts as having none.
        return Arrays.stream(new HRBaseServiceHelper("hrcs_datarule").queryOriginalArray("rule", new QFilter[]{
                new QFilter("role", "in", roleIds), new QFilter("entitynum", "=", entityNumber),
                permItemId == null ? null : new QFilter("permitem", "=", permItemId).or("permitem", "is null", null)}))
                .map(rule -> rule.getString("rule")).filter(HRStringUtils::isNotEmpty).collect(Collectors.toList());
    }

    /**
     * 组装用户在实体上可见数据的过滤条件
     *
     * @return 过滤条件，不限制时为null
     */
    public static QFilter assembleUserPermQFilter(long userId, String appId, String entityNumber, String permItemId, Map<String, Object> customParam) {
        if (PermissionServiceHelper.isSuperUser(userId)) {
            return null;
        }
        // The function id selects which dimension values of a relation apply. The org view is
        // computed once as text, because expandSubOrgs takes it that way.
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
        String orgView = String.valueOf(getStructProject(customParam, entityNumber));
        Map<String, Long> propDims = getCtrlPropDims(entityNumber, (String) customParam.get("permMserviceSourceKey"));
        QFilter permFilter = null;
        // Each role relation is turned into its own alternative. The alternatives are combined
        // with OR below, so a user sees any row that one relation allows.
        for (UserRoleInfo userRole : UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, entityNumber, permItemId)) {
            Map<String, Set<String>> propValues = Maps.newLinkedHashMap();
            propDims.forEach((propKey, dimId) -> {
                // Null means the role has no restriction on this dimension for the function, so
                // the property is left out of this relation's filter.
                Map<String, Boolean> dimValues = UserRoleServiceHelper.queryDimValues(userRole, dimId, funcId);
                if (dimValues != null) {
                    propValues.put(propKey, UserRoleServiceHelper.expandSubOrgs(dimValues, orgView));
                }
            });
            List<String> rules = queryDataRules(Collections.singleton(userRole.getRoleId()), entityNumber, permItemId);
            // A role with no rules is run once with a null rule, so its dimension filters still
            // apply. With rules R1 and R2 and org in {1,2}, the relation gives (R1 and org in
            // {1,2}) or (R2 and org in {1,2}).
            for (String rule : rules.isEmpty() ? Collections.singletonList((String) null) : rules) {
                QFilter roleFilter = rule == null ? null : HRPermCommonUtil.getQFilterFromFilterCondition(entityNumber, rule);
                for (Map.Entry<String, Set<String>> propValue : propValues.entrySet()) {
                    QFilter propFilter = new QFilter(propValue.getKey(), "in", propValue.getValue());
                    roleFilter = roleFilter == null ? propFilter : roleFilter.and(propFilter);
                }
                // No rule and no restricted property means this relation sees every row. The whole
                // user is then unrestricted, and the remaining relations are not checked.
                if (roleFilter == null) {
                    return null;
                }
                permFilter = permFilter == null ? roleFilter : permFilter.or(roleFilter);
            }
        }
        // With no matching relations the user gets "id in ()", which matches no row. This differs
        // from null, which means no restriction.
        return permFilter == null ? new QFilter("id", "in", Collections.emptyList()) : permFilter;
    }

    /**
     * 组装基础资料属性F7的过滤条件：属性受维度管控时为用户在该维度上的维度值
     *
     * @return 基础资料的过滤条件，不限制时为null
     */
    public static QFilter assembleUserPermFilter4BdProp(long userId, String appId, String parentEntityNumber, String propEntityNumber,
                                                        String dataRuleKey, String dealedPropFullKey, String permItemId,
                                                        Map<String, Object> customParam) {
        // A property that is not controlled for this source has no dimension, so no filter is
        // built for its F7.
        Long dimId = getCtrlPropDims(parentEntityNumber, (String) customParam.get("permMserviceSourceKey")).get(dataRuleKey);
        Date today = HRDateTimeUtils.curDate();
        Map<String, Boolean> dimValues = dimId == null ? null
                : HRBizPermServiceHelper.getUserDimValues(userId, appId, parentEntityNumber, permItemId, dimId, today, today);
        LOGGER.info("PermCheckService assembleUserPermFilter4BdProp propEntityNumber:{},propFullKey:{},dimValues:{}", propEntityNumber, dealedPropFullKey, dimValues);
        // Null values mean the role set is unrestricted on the dimension. Otherwise the base data
        // is limited by id to the user's values, with sub-orgs expanded in the parent entity's org
        // view.
        return dimValues == null ? null : new QFilter("id", "in",
                UserRoleServiceHelper.expandSubOrgs(dimValues, String.valueOf(getStructProject(customParam, parentEntityNumber))));
    }
}
