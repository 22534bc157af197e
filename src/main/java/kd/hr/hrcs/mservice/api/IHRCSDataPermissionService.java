/*
 * The data and field permission service: a user's row filter, rule script and per-id match of an
 * entity, the filter of a base-data property's choices, field control rules, the orgs a user holds
 * rights on and the ids the permission checks leave out.
 */
package kd.hr.hrcs.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.HasPermDimObjResult;

/**
 * 数据权限服务
 */
public interface IHRCSDataPermissionService {

    Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNumber, String permItemId, QFilter[] qFilters, Map<String, Object> customParam);

    String getDataRuleScript(Long userId, String appId, String entityNum, String permItemId, Map<String, Object> customParam);

    QFilter getDataRuleWithoutDim(long userId, String appId, String entityNumber, String permItemId, List<Long> dimObjIds, Map<String, Object> customParam);

    QFilter getDataRuleWithoutDim(long userId, String appId, String entityNumber, String permItemId, Map<String, Object> customParam);

    QFilter getDataRule(long userId, String appId, String entityNumber, String permItemId, Map<String, Object> customParam);

    QFilter getDataRuleForBdProp(long userId, String appId, String parentEntityNumber, String propFullKey, String permItemId, Map<String, Object> customParam);

    QFilter getDataRuleForBdProp(long userId, String appId, String parentEntityNumber, String propFullKey, String permItemId, List<Long> dimObjIds, Map<String, Object> customParam);

    FieldControlRules getFieldControlRules(long userId, String appId, String entityNum, Map<String, Object> customParam);

    FieldControlRule getFieldControlRule(long userId, long orgId, String appId, String entityNum, Map<String, Object> customParam);

    FieldControlRule getFieldRulesSum(long userId, String appId, String entityNum);

    Set<String> getMulBdPropKeysByHasSetDataRule(long userId, String appId, String entityNum, Map<String, Object> customParam);

    HasPermDimObjResult getAllHasPermDimObjs(Long userId, String dimType, String orgView, boolean needFilterOrgView, String appId, String entityNum, String permItemId);

    Set<String> getExcludeRoleIds();

    Set<String> getExcludeRoleGrpIds();

    Set<String> getExcludeAppIds();
}
