/*
 * Answers HR data-permission queries: row filters, rule scripts, per-id match results, field
 * control rules, permitted organisations and exclusion id sets. Most entry points follow the same
 * order: normalise the caller's custom parameter map, tag it with caller and source markers,
 * resolve the app id and permission item, write them back into the map, then stop early on a "has
 * all" flag or an ignored entity before delegating to the cached helpers. The custom map is
 * reassigned and filled in place, so later helper calls see the keys added here. A null result
 * from most methods means no restriction was produced, not an error.
 */
package kd.hr.hrcs.mservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermDimObjResultImpl;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.LoggerStrUtil;
import kd.hr.hrcs.bussiness.service.perm.check.MatchDataRuleByScriptService;
import kd.hr.hrcs.bussiness.service.perm.check.MultiBdCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.HREntityIgnorePermServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.HRFieldPermServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.helper.DynamicFormHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.EntityPropParser;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRDataPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.RoleDBServiceHelper;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;
import kd.hr.hrcs.common.constants.MethodSource;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.UserRoleInfo;
import kd.hr.hrcs.mservice.api.IHRCSDataPermissionService;

/**
 *  HR M Service
 */
public class HRCSDataPermissionService implements IHRCSDataPermissionService {
    /**
     * Shared by every method for entry, timing and result logging; each method measures cost_mills
     * from its own start timestamp.
     */
    private static final Log LOGGER = LogFactory.getLog(HRCSDataPermissionService.class);


    /**
     * Builds an id-to-boolean map for the ids taken from only the first filter, and returns null
     * when the map holds every right, the item is the fixed one checked below, or no filters were
     * given. Every id starts as true. Ids outside the user's rule are set to false, and ids with
     * no stored record are set back to true. Example: ids 1, 2 and 3, rule matches 1, stored
     * records 1 and 2: the result is 1 true, 2 false, 3 true.
     */
    @Override
    public Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNumber, String permItemId,
                                              QFilter[] qFilters, Map<String, Object> customParam) {
        long start = System.currentTimeMillis();
        // The map is replaced by the trimmed one here, so every put below goes into that map and
        // not into the caller's original.
        customParam = PermCheckUtil.trimInvalidParam(customParam);
        customParam.put("permMserviceCallerKey", "sys");
        customParam.put("permMserviceSourceKey", MethodSource.METHOD_LIST.getCode());
        PermCheckService.convertCustomParamStructProjectType(customParam);
        LOGGER.info("HRDataPermService matchDataRule entry parameter,userId:{},appId:{},entityNumber:{},permItemId:{},qFilters:{},customParam:{}",
                userId, appId, entityNumber, permItemId, Arrays.toString(qFilters), customParam);
        if (PermCheckService.isCustomParamHasAll(customParam)) {
            LOGGER.info("HRDataPermService matchDataRule result,customParam:[hr_dataperm_hasall] is true,return null");
            return null;
        }

        // The app id and permission item must be resolved before putParamToCustomMap so the map
        // holds the final values that the downstream checks read.
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        permItemId = DynamicFormHelper.convertVirFieldEntityNewPermItem(entityNumber, permItemId);

        PermCheckUtil.putParamToCustomMap(customParam, userId, appId, entityNumber, permItemId);

        // Checked after the item conversion, so an item that converts into this fixed id also
        // returns null without looking at any record.
        if (HRStringUtils.equals("47156aff000000ac", permItemId)) {
            LOGGER.info("HRDataPermService matchDataRule result,permItemId is New,return null");
            return null;
        }

        // Sized for 16 entries only as a hint; the real count is the number of ids pulled from the
        // first filter.
        Map<Object, Boolean> matchResult = Maps.newHashMapWithExpectedSize(16);
        if (ArrayUtils.isEmpty(qFilters)) {
            LOGGER.info("HRDataPermService matchDataRule result,qFilters is null,return null");
            return null;
        }
        // Only qFilters[0] is read; any further filters in the array play no part in the result.
        List<Object> idList = HRDataPermServiceHelper.paramQFilterToList(qFilters[0]);
        for (Object id : idList) {
            matchResult.put(id, true);
        }

        // 判断当前实体是否被忽略
        if (HREntityIgnorePermServiceHelperWithCache.isIgnoreEntityDataRuleWithCache(entityNumber)) {
            LOGGER.info("HRDataPermService matchDataRule result,isIgnoreEntityDataRule entityNumber:{},appId:{},return true",
                    entityNumber, appId);
            // For an ignored entity every id stays true, because no rule is applied.
            return matchResult;
        }
        // Runs the full getDataRule path, which trims the map again and re-checks the "has all"
        // and lookup flags, so a null here can come from any of those exits as well as from having
        // no rule.
        QFilter dataRule = getDataRule(userId, appId, entityNumber, permItemId, customParam);
        if (Objects.isNull(dataRule)) {
            LOGGER.info("HRDataPermService matchDataRule result,getDataRule is null,return true");
            return matchResult;
        }
        // Keys are compared through toString because the matched primary keys come back as strings
        // while the ids may be numbers.
        List<String> pkValueList = HRDataPermServiceHelper.queryUserDataRulePKValues(idList, entityNumber, dataRule);

        for (Map.Entry<Object, Boolean> entry : matchResult.entrySet()) {
            if (!pkValueList.contains(entry.getKey().toString())) {
                entry.setValue(false);
            }
        }
        /*
         对于id不在part中的，只要不在part中就返回true
        */
        List<String> existedIdList = HRDataPermServiceHelper.queryExistedDataId(idList, entityNumber);
        // This pass must run after the rule pass: it overrides a false set above for any id with
        // no stored record, so unknown ids always end up true.
        for (Map.Entry<Object, Boolean> entry : matchResult.entrySet()) {
            if (!existedIdList.contains(entry.getKey().toString())) {
                entry.setValue(true);
            }
        }
        LOGGER.info("HRDataPermService matchDataRule result,cost_mills:{},pkValueList:{},return:{}",
                System.currentTimeMillis() - start, pkValueList, matchResult);
        return matchResult;
    }

    /**
     * Returns the user's data rule as a script string instead of a filter, or null when the map
     * holds every right or the script refers to a multi-select base data property. Any exception,
     * including one raised by the normalisation steps, is logged and rethrown as a KDException
     * with the system error code.
     */
    @Override
    public String getDataRuleScript(Long userId, String appId, String entityNum, String permItemId, Map<String, Object> customParam) {
        try {
            long start = System.currentTimeMillis();
            customParam = PermCheckUtil.trimInvalidParam(customParam);
            customParam.put("permMserviceCallerKey", "sys");
            customParam.put("permMserviceSourceKey", MethodSource.METHOD_LIST.getCode());
            PermCheckService.convertCustomParamStructProjectType(customParam);
            LOGGER.info("HRDataPermService getDataRuleScript entry parameter,userId:{},appId:{},entityNumber:{},permItemId:{},customParam:{}",
                    userId, appId, entityNum, permItemId, customParam);
            if (PermCheckService.isCustomParamHasAll(customParam)) {
                LOGGER.info("HRDataPermService getDataRuleScript result,customParam:[hr_dataperm_hasall] is true,return null");
                return null;
            }

            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            permItemId = DynamicFormHelper.convertVirFieldEntityNewPermItem(entityNum, permItemId);

            PermCheckUtil.putParamToCustomMap(customParam, userId, appId, entityNum, permItemId);
            //当前接口返回脚本, 标识为true
            customParam.put("permMserviceIsFromScript", "true");
            String resultScript = MatchDataRuleByScriptService.getDataRuleScript(userId, appId, entityNum, permItemId, customParam);
            // 脚本中含多选基础资料时不返回脚本
            if (HRStringUtils.isNotEmpty(resultScript) &&
                    MatchDataRuleByScriptService.existMulBdPropInScript(entityNum, resultScript)) {
                LOGGER.info("HRDataPermService getDataRuleScript result,have multi basedata entityNum:{} resultScript:{},return null.", entityNum, LoggerStrUtil.trimScriptToLog(resultScript));
                return null;
            }
            LOGGER.info("HRDataPermService getDataRuleScript result,cost_mills:{}, return:{}",
                    System.currentTimeMillis() - start, LoggerStrUtil.trimScriptToLog(resultScript));
            return resultScript;
        } catch (Exception ex) {
            LOGGER.error("HRDataPermService getDataRuleScript_error.", ex);
            throw new KDException(ex, BosErrorCode.systemError, ex.getMessage());
        }
    }

    /**
     * The dimension object ids are only logged; the result is exactly what getDataRule returns for
     * the same arguments.
     */
    @Override
    public QFilter getDataRuleWithoutDim(long userId, String appId, String entityNumber, String permItemId,
                                         List<Long> dimObjIds, Map<String, Object> customParam) {
        LOGGER.info("HRDataPermService getDataRuleWithoutDim entry parameter,userId:{},appId:{},entityNumber:{},permItemId:{},dimObjIds:{},customParam:{}",
                userId, appId, entityNumber, permItemId, dimObjIds, customParam);
        return getDataRule(userId, appId, entityNumber, permItemId, customParam);
    }

    /**
     * Same as the overload above without the dimension list: a logged pass-through to getDataRule.
     */
    @Override
    public QFilter getDataRuleWithoutDim(long userId, String appId, String entityNumber, String permItemId,
                                         Map<String, Object> customParam) {
        LOGGER.info("HRDataPermService getDataRuleWithoutDim entry parameter,userId:{},appId:{},entityNumber:{},permItemId:{},customParam:{}",
                userId, appId, entityNumber, permItemId, customParam);
        return getDataRule(userId, appId, entityNumber, permItemId, customParam);
    }

    /**
     * Produces the QFilter that limits which rows the user may see. It returns null for a "has
     * all" map, a lookup request or an ignored entity, and otherwise returns what
     * assembleUserPermQFilter builds. Any failure is wrapped in a KDException with the system
     * error code.
     */
    @Override
    public QFilter getDataRule(long userId, String appId, String entityNumber, String permItemId,
                               Map<String, Object> customParam) {
        try {
            long start = System.currentTimeMillis();
            customParam = PermCheckUtil.trimInvalidParam(customParam);
            customParam.put("permMserviceCallerKey", "sys");
            customParam.put("permMserviceSourceKey", MethodSource.METHOD_LIST.getCode());
            PermCheckService.convertCustomParamStructProjectType(customParam);
            LOGGER.info("HRDataPermService getDataRule entry parameter check, userId:{},appId:{},entityNumber:{},permItemId:{},customParam:{}",
                    userId, appId, entityNumber, permItemId, customParam);
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            permItemId = DynamicFormHelper.convertVirFieldEntityNewPermItem(entityNumber, permItemId);

            // Unlike matchDataRule, the parameters are written into the map before the "has all"
            // check, so the map is filled even when the method returns early.
            PermCheckUtil.putParamToCustomMap(customParam, userId, appId, entityNumber, permItemId);

            if (PermCheckService.isCustomParamHasAll(customParam)) {
                LOGGER.info("HRDataPermService getDataRule result,customParam:[hr_dataperm_hasall] is true,return null");
                return null;
            }
            // 列表带看不应走数据权限过滤
            if (customParam.get("isLookUp") != null && (Boolean) customParam.get("isLookUp")) {
                LOGGER.info("HRDataPermService getDataRule result,customParam:[isLookUp] is true,return null");
                return null;
            }

            // 判断实体是否被忽略
            if (HREntityIgnorePermServiceHelperWithCache.isIgnoreEntityDataRuleWithCache(entityNumber)) {
                LOGGER.info("HRDataPermService getDataRule result,isIgnoreEntityDataRule entityNumber:{},appId:{},return null",
                        entityNumber, appId);
                return null;
            }
            // This is reached only when none of the early exits apply, so every non-null result
            // comes from this call.
            QFilter resultQFilter = PermCheckService.assembleUserPermQFilter(userId, appId, entityNumber, permItemId, customParam);
            LOGGER.info("HRDataPermService getDataRule result,cost_mills:{},return:{},=========== userId:{},appId:{},entityNumber:{},permItemId:{}",
                    System.currentTimeMillis() - start, LoggerStrUtil.qFilterToString(resultQFilter), userId, appId, entityNumber, permItemId);
            return resultQFilter;
        } catch (Exception ex) {
            LOGGER.error("HRDataPermService assembleUserPermQFilter_error.", ex);
            throw new KDException(ex, BosErrorCode.systemError, ex.getMessage());
        }
    }

    /**
     * Builds a filter for the choices offered by a base data property of a parent entity. An empty
     * property key returns null before the map is touched. The key is normalised in two steps,
     * then mapped to a data rule field key that is also written into the map. Failures are not
     * wrapped here, so exceptions reach the caller unchanged.
     */
    @Override
    public QFilter getDataRuleForBdProp(long userId, String appId, String parentEntityNumber, String propFullKey, String permItemId, Map<String, Object> customParam) {
        long start = System.currentTimeMillis();
        if (HRStringUtils.isEmpty(propFullKey)) {
            LOGGER.info("HRDataPermService getDataRuleForBdProp result,propFullKey is null,userId:{},appId:{},parentEntityNumber:{},permItemId:{},propFullKey:{},customParam:{},return null",
                    userId, appId, parentEntityNumber, permItemId, propFullKey, customParam);
            return null;
        }
        customParam = PermCheckUtil.trimInvalidParam(customParam);
        // Only the caller key is set at this point; the source key is set to "f7" later, once the
        // target entity is known.
        customParam.put("permMserviceCallerKey", "sys");

        PermCheckService.convertCustomParamStructProjectType(customParam);
        // The multi-select part is trimmed before the trailing name or number segment, and the
        // data rule key is derived from the result, so changing this order changes which field the
        // rule is looked up on.
        String dealedPropFullKey = EntityPropParser.trimMultiBasedata(propFullKey);
        dealedPropFullKey = EntityPropParser.trimLastNameAndNumberProperty(dealedPropFullKey);
        String dataRuleKey = EntityPropParser.getDataRuleFieldKey(parentEntityNumber, dealedPropFullKey);
        LOGGER.info("HRDataPermService getDataRuleForBdProp entry parameter,userId:{},appId:{},parentEntityNumber:{},permItemId:{},propFullKey:{},dealedPropFullKey:{},dataRuleKey:{},customParam:{}",
                userId, appId, parentEntityNumber, permItemId, propFullKey, dealedPropFullKey, dataRuleKey, customParam);

        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        permItemId = DynamicFormHelper.convertVirFieldEntityNewPermItem(parentEntityNumber, permItemId);

        PermCheckUtil.putParamToCustomMap(customParam, userId, appId, parentEntityNumber, permItemId, dataRuleKey);

        if (PermCheckService.isCustomParamHasAll(customParam)) {
            LOGGER.info("HRDataPermService getDataRuleForBdProp result,customParam:[hr_dataperm_hasall] is true,return null");
            return null;
        }

        // 判断实体是否被忽略
        if (HREntityIgnorePermServiceHelperWithCache.isIgnoreEntityDataRuleWithCache(parentEntityNumber)) {
            LOGGER.info("HRDataPermService getDataRuleForBdProp result,isIgnoreEntityDataRule parentEntityNumber:{},appId:{},return null",
                    parentEntityNumber, appId);
            return null;
        }

        // The target entity is found in three steps: the property's F7 entity, then the property
        // type from the dynamic form, and finally the parent entity when both are empty.
        String propEntityNumber = EntityPropParser.getPropF7EntityNumber(parentEntityNumber, dataRuleKey);

        if (HRStringUtils.isEmpty(propEntityNumber)) {
            propEntityNumber = DynamicFormHelper.getPropTypeFromDynamicForm(parentEntityNumber, dataRuleKey);
        }

        if (HRStringUtils.isEmpty(propEntityNumber)) {
            propEntityNumber = parentEntityNumber;
        }
        LOGGER.info("HRDataPermService getDataRuleForBdProp targetEntityNumber={}", propEntityNumber);
        // Both keys are written just before the filter is built, so the downstream service sees
        // the F7 source and the chosen target entity.
        customParam.put("permMserviceSourceKey", MethodSource.METHOD_F7.getCode());
        customParam.put("propEntityNumberKey", propEntityNumber);

        QFilter qFilter = PermCheckService.assembleUserPermFilter4BdProp(userId, appId, parentEntityNumber, propEntityNumber,
                dataRuleKey, dealedPropFullKey, permItemId, customParam);
        LOGGER.info("HRDataPermService getDataRuleForBdProp result,cost_mills:{},propFullKey:{},return:{}",
                System.currentTimeMillis() - start, propFullKey, LoggerStrUtil.qFilterToString(qFilter));

        return qFilter;
    }

    /**
     * The dimension object ids are ignored; the call goes straight to the overload without them.
     */
    @Override
    public QFilter getDataRuleForBdProp(long userId, String appId, String parentEntityNumber, String propFullKey,
                                        String permItemId, List<Long> dimObjIds, Map<String, Object> customParam) {
        return getDataRuleForBdProp(userId, appId, parentEntityNumber, propFullKey, permItemId, customParam);
    }

    /**
     * Returns the user's field control rules for an entity from the cached helper, or null for a
     * "has all" map or an entity excluded from field permission. The permission item is not
     * resolved and putParamToCustomMap is not called; the map is only tagged with the caller key
     * and checked for "has all", because the helper call takes only the user, app and entity.
     */
    @Override
    public FieldControlRules getFieldControlRules(long userId, String appId, String entityNum, Map<String, Object> customParam) {
        long start = System.currentTimeMillis();
        customParam = PermCheckUtil.trimInvalidParam(customParam);
        customParam.put("permMserviceCallerKey", "sys");
        PermCheckService.convertCustomParamStructProjectType(customParam);
        LOGGER.info("HRDataPermService getFieldControlRules entry parameter, userId:{},appId:{},entityNumber:{},customParam:{}",
                userId, appId, entityNum, customParam);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);

        if (PermCheckService.isCustomParamHasAll(customParam)) {
            LOGGER.info("HRDataPermService getFieldControlRules result,customParam:[hr_dataperm_hasall] is true,return null");
            return null;
        }

        // 判断实体是否被忽略
        if (HREntityIgnorePermServiceHelperWithCache.isIgnoreEntityFieldPermWithCache(entityNum)) {
            LOGGER.info("HRDataPermService getFieldControlRules result,isIgnoreEntityFieldPerm entityNum:{},appId:{},return null",
                    entityNum, appId);
            return null;
        }

        FieldControlRules fieldControlRules = HRFieldPermServiceHelperWithCache.getFieldControlRulesWithCache(userId, appId, entityNum);

        LOGGER.info("HRDataPermService getFieldControlRules result,cost_mills:{},return:{}",
                System.currentTimeMillis() - start, SerializationUtils.toJsonString(fieldControlRules));
        return fieldControlRules;
    }

    /**
     * Same flow as getFieldControlRules but scoped to one organisation and returning a single
     * rule.
     */
    @Override
    public FieldControlRule getFieldControlRule(long userId, long orgId, String appId, String entityNum,
                                                Map<String, Object> customParam) {
        long start = System.currentTimeMillis();
        customParam = PermCheckUtil.trimInvalidParam(customParam);
        customParam.put("permMserviceCallerKey", "sys");
        PermCheckService.convertCustomParamStructProjectType(customParam);
        LOGGER.info("HRDataPermService getFieldControlRule entry parameter, userId:{},appId:{},entityNumber:{},orgId:{},customParam:{}",
                userId, appId, entityNum, orgId, customParam);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);

        if (PermCheckService.isCustomParamHasAll(customParam)) {
            LOGGER.info("HRDataPermService getFieldControlRule result,customParam:[hr_dataperm_hasall] is true,return null");
            return null;
        }

        // 判断实体是否被忽略
        if (HREntityIgnorePermServiceHelperWithCache.isIgnoreEntityFieldPermWithCache(entityNum)) {
            LOGGER.info("HRDataPermService getFieldControlRule result,isIgnoreEntityFieldPerm entityNum:{},appId:{},return null",
                    entityNum, appId);
            return null;
        }

        // The helper takes its arguments in a different order from this method (app, entity, user,
        // org), so keep it aligned when editing.
        FieldControlRule fieldControlRule = HRFieldPermServiceHelperWithCache.getFieldControlRuleWithCache(appId, entityNum, userId, orgId);

        LOGGER.info("HRDataPermService getFieldControlRule result,cost_mills:{},return:{}",
                System.currentTimeMillis() - start, SerializationUtils.toJsonString(fieldControlRule));
        return fieldControlRule;
    }

    /**
     * Gets field rules sum.
     *
     * @param userId the user id
     * @param appId the app id
     * @param entityNum the entity number
     * @return the field rules sum
     */
    @Override
    public FieldControlRule getFieldRulesSum(long userId, String appId, String entityNum) {
        long start = System.currentTimeMillis();
        LOGGER.info("HRDataPermService getFieldRulesSum entry parameter,userId:{},appId:{},entityNumber:{}", userId, appId, entityNum);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // 判断实体是否被忽略
        if (HREntityIgnorePermServiceHelperWithCache.isIgnoreEntityFieldPermWithCache(entityNum)) {
            LOGGER.info("HRDataPermService getFieldRulesSum result,isIgnoreEntityFieldPerm entityNum:{},appId:{},return null",
                    entityNum, appId);
            return null;
        }
        FieldControlRule fieldControlRule = HRFieldPermServiceHelperWithCache.getFieldRulesWithoutMainOrgWithCache(userId, appId, entityNum);
        LOGGER.info("HRDataPermService getFieldRulesSum result,cost_mills:{},return:{}",
                System.currentTimeMillis() - start, SerializationUtils.toJsonString(fieldControlRule));
        return fieldControlRule;
    }

    /**
     * Returns the multi-select base data property keys that have a data rule set for the user.
     * Neither the "has all" flag nor the ignore lists are checked here; the trimmed and tagged map
     * is passed straight to MultiBdCheckService.
     */
    @Override
    public Set<String> getMulBdPropKeysByHasSetDataRule(long userId, String appId, String entityNum, Map<String, Object> customParam) {
        long start = System.currentTimeMillis();
        customParam = PermCheckUtil.trimInvalidParam(customParam);
        customParam.put("permMserviceCallerKey", "sys");
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        LOGGER.info("HRDataPermService getMulBdPropKeysByHasSetDataRule entry parameter, userId:{},appId:{},entityNumber:{},customParam:{}",
                userId, appId, entityNum, customParam);
        Set<String> multiBdProps = MultiBdCheckService.getMulBdPropKeysByHasSetDataRule(userId, appId, entityNum, customParam);

        LOGGER.info("HRDataPermService getMulBdPropKeysByHasSetDataRule result,cost_mills:{},return:{}",
                System.currentTimeMillis() - start, multiBdProps);
        return multiBdProps;
    }

    /**
     * Works out which organisations the user holds rights on. The boolean in the result means
     * "all", and the list is empty whenever it is true. dimType, orgView and needFilterOrgView are
     * only logged. The order is: super user, then no bound function permission (both give all),
     * then no role (false with an empty list), then role rows with or without sub-organisations.
     */
    @Override
    public HasPermDimObjResult getAllHasPermDimObjs(Long userId, String dimType, String orgView, boolean needFilterOrgView, String appId, String entityNum, String permItemId) {
        long start = System.currentTimeMillis();
        LOGGER.info("HRDataPermService getAllHasPermDimObjs entry parameter,userId:{},dimType:{},orgView:{},needFilterOrgView:{},appId:{},entityNumber:{},permItemId:{}",
                userId, dimType, orgView, needFilterOrgView, appId, entityNum, permItemId);

        if (PermissionServiceHelper.isSuperUser(userId)) {
            LOGGER.info("HRDataPermService getAllHasPermDimObjs result,isSuperUser,return all.");
            return new HasPermDimObjResultImpl(true, Lists.newArrayList());
        }

        if (!HRPermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId)) {
            LOGGER.info("HRDataPermService getAllHasPermDimObjs result,hasBindingFunctionPerm is false,return all.");
            return new HasPermDimObjResultImpl(true, Lists.newArrayList());
        }
        List<Long> hasPermOrgList = Lists.newArrayListWithExpectedSize(16);

        // Role rows come from a cached lookup keyed by user, app, entity and permission item;
        // their relation ids drive the hrcs_userrole query below.
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, entityNum, permItemId);
        if (CollectionUtils.isEmpty(userRoleInfoList)) {
            LOGGER.info("HRDataPermService getAllHasPermDimObjs result,user have not role,return false.");
            //返回空组织
            return new HasPermDimObjResultImpl(false, Lists.newArrayList());
        }
        List<Long> roleRelateIds = userRoleInfoList.stream().map(UserRoleInfo::getRelatId).collect(Collectors.toList());

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_userrole");
        QFilter qFilter = new QFilter("userrolerealt", "in", roleRelateIds);
        // Only role-organisation rows whose bucafunc equals the check function id for this app and
        // entity are read, so rows under other views are left out.
        Long checkFuncId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNum);
        LOGGER.info("HRDataPermService getCheckFuncIdWithCache orgViewTemp:{}",checkFuncId);
        qFilter.and("bucafunc", "=", checkFuncId);
        DynamicObjectCollection orgCollection = serviceHelper.queryOriginalCollection("org.id,includesuborg,bucafunc", new QFilter[]{qFilter});

        //需要计算包含子节点全集的组织符合视图
        Map<String, List<Long>> includeSubOrgMap = Maps.newHashMapWithExpectedSize(16);

        /**
         * 不包含子节点的组织
         */
        for (DynamicObject orgDy : orgCollection) {
            // Rows that include sub-organisations are grouped by their bucafunc value and expanded
            // later; all other rows add just their own org id.
            if (orgDy.getBoolean("includesuborg")) {
                List<Long> includeSubOrgList = includeSubOrgMap.getOrDefault(orgDy.getString("bucafunc"), Lists.newArrayList());
                includeSubOrgList.add(orgDy.getLong("org.id"));
                includeSubOrgMap.put(orgDy.getString("bucafunc"), includeSubOrgList);
                continue;
            }
            hasPermOrgList.add(orgDy.getLong("org.id"));
        }
        LOGGER.info("HRDataPermService getAllHasPermDimObjs includeSubOrgMap:{}", includeSubOrgMap);
        /**
         * 包含子节点全集的组织 全集所拥有的组织范围
         */
        if (includeSubOrgMap.size() > 0) {
            // allMatch stops at the first view whose list lacks that view's tree root. Example:
            // one view whose root is 10, with rows 10 and 20 both including sub-organisations,
            // gives true, and the method returns all.
            boolean hasAllPerm = includeSubOrgMap.entrySet().stream().allMatch(entry -> {
                OrgTreeParam param = new OrgTreeParam();
                param.setOrgViewNumber(entry.getKey());
                // Each group needs one tree root lookup, using its bucafunc string as the org view
                // number.
                return entry.getValue().contains(OrgUnitServiceHelper.getTreeRootNodeById(param).getId());
            });

            if (hasAllPerm) {
                LOGGER.info("HRDataPermService getAllHasPermDimObjs all view has includeSub");
                return new HasPermDimObjResultImpl(true, Lists.newArrayList());
            }

            // Reached only when at least one view lacks its root; every group is expanded through
            // getAllSubordinateOrgs and appended. No de-duplication is done, so an org added
            // directly above can appear again here.
            includeSubOrgMap.entrySet().stream().forEach(entry -> hasPermOrgList.addAll(OrgUnitServiceHelper.getAllSubordinateOrgs(entry.getKey(), entry.getValue(), true)));
        }
        // The result is always false here, even if the list ends up empty.
        HasPermDimObjResultImpl hasPermDimObjResult = new HasPermDimObjResultImpl(false, hasPermOrgList);
        LOGGER.info("HRDataPermService getAllHasPermDimObjs result,cost_mills:{},return:{},params: userId:{},dimType:{},orgView:{},needFilterOrgView:{},appId:{},entityNumber:{},permItemId:{}",
                System.currentTimeMillis() - start, hasPermDimObjResult.toSerializeStr(), userId, dimType, orgView, needFilterOrgView, appId, entityNum, permItemId);
        return hasPermDimObjResult;
    }

    /**
     * Delegates to RoleDBServiceHelper and returns its set of HR role ids as is.
     */
    @Override
    public Set<String> getExcludeRoleIds() {
        return RoleDBServiceHelper.getAllHrRoles();
    }

    @Override
    public Set<String> getExcludeRoleGrpIds() {
        // Loads every role group row (the filter only requires a non-null id) and collects their
        // ids as strings into a set, so repeated ids collapse.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_rolegrp");
        QFilter[] filters = new QFilter[]{new QFilter("id", "is not null", null)};
        DynamicObject[] results = helper.load(filters);
        return Arrays.stream(results).map(dy -> dy.getString("id")).collect(Collectors.toSet());
    }

    @Override
    public Set<String> getExcludeAppIds() {
        // Collects the app ids of hrcs_entityforbid rows whose forbidtype is "2".
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_entityforbid");
        QFilter[] filters = new QFilter[]{new QFilter("forbidtype", "=", "2")};
        DynamicObject[] results = helper.queryOriginalArray("app.id", filters);

        // The forbidden app ids are added into the set returned by getCustPermServAppIds, and that
        // same set is returned, so the result is the union of both sources.
        Set<String> allHRAppIds = HRAppServiceHelper.getCustPermServAppIds();
        for (DynamicObject result : results) {
            allHRAppIds.add(result.getString("app.id"));
        }
        return allHRAppIds;
    }
}
