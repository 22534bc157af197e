/*
 * Answers data-permission questions for the HR services: for a user, application, entity and
 * permission item it returns the admin orgs, org teams, structure projects or dimension values the
 * user may see, and it lists the users whose roles match given dimension values. Almost every
 * per-user query follows one path. Parameters are checked, but missing ones are at most logged. The
 * app id and permission item are normalised, and PermissionServiceHelper.checkPermission gates the
 * call; a refused check returns a result built with false. Only after that gate are the normalised
 * values and any custom parameter map passed to a specialised helper, with timing logged around
 * the call.
 */
package kd.hr.hrcs.mservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.model.DimValueResultWithSub;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.UserRoleService;
import kd.hr.hrcs.bussiness.service.perm.check.DimService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.HREntityIgnorePermServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.helper.DynamicFormHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRAdminOrgServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRBizPermServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRDataPermServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HROrgTeamServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRUserStructProjectServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.UserRoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.OrgTeamStructProjectServiceHelper;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;
import kd.hr.hrcs.common.constants.MethodSource;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.UserRoleInfo;
import kd.hr.hrcs.mservice.api.IHRCSBizDataPermissionService;

public class HRCSBizDataPermissionService implements IHRCSBizDataPermissionService {

    private static final Log LOGGER = LogFactory.getLog(HRCSBizDataPermissionService.class);
    /**
     * Created eagerly. The class has no fields besides these two constants, so callers sharing
     * this one instance cannot affect each other through instance state.
     */
    private static final HRCSBizDataPermissionService INSTANCE = new HRCSBizDataPermissionService();

    /**
     * Always returns the same shared instance.
     */
    public static IHRCSBizDataPermissionService getInstance() {
        return INSTANCE;
    }

    /**
     * Delegates to the list variant with an empty map, so no date window is set. dealComParam
     * later adds the caller and source keys to that map.
     */
    @Override
    public AuthorizedOrgResult getAuthorizedAdminOrgSet(Long userId, String appId, String entityNumber, String permItemId, String propKey) {
        return getUserAdminOrgs(userId, appId, entityNumber, permItemId, propKey, Maps.newHashMapWithExpectedSize(0));
    }

    /**
     * Same flow as getAuthorizedAdminOrgSet, but it passes the effective-date window under
     * hr_dataperm_bsedtime and hr_dataperm_bsledtime. Unlike the F7 date variant, it does not warn
     * when either date is null.
     */
    @Override
    public AuthorizedOrgResult getAuthorizedAdminOrgSetWithDate(Long userId, String appId, String entityNumber, String permItemId, String propKey, Date bsedTime, Date bsledTime) {
        Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(2);
        customParam.put("hr_dataperm_bsedtime", bsedTime);
        customParam.put("hr_dataperm_bsledtime", bsledTime);
        return getUserAdminOrgs(userId, appId, entityNumber, permItemId, propKey, customParam);
    }

    @Override
    public AuthorizedOrgResult getAuthorizedAdminOrgsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey) {
        return getUserAdminOrgsF7(userId, appId, entityNumber, permItemId, propKey, Maps.newHashMapWithExpectedSize(0));
    }

    @Override
    public AuthorizedOrgResult getAuthorizedAdminOrgsF7WithDate(Long userId, String appId, String entityNumber, String permItemId, String propKey, Date bsedTime, Date bsledTime) {
        // A missing date only produces a warning such as param[bsedTime] Cannot be empty. The call
        // still continues with null values stored in the map.
        Set<String> missingParamNames = new HashSet<>(8);
        checkMustParam(bsedTime, "bsedTime", missingParamNames);
        checkMustParam(bsledTime, "bsledTime", missingParamNames);
        if (HRCollUtil.isNotEmpty(missingParamNames)) {
            LOGGER.warn("param[".concat(String.join(",", missingParamNames)).concat("] Cannot be empty"));
        }
        Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(2);
        customParam.put("hr_dataperm_bsedtime", bsedTime);
        customParam.put("hr_dataperm_bsledtime", bsledTime);
        return getUserAdminOrgsF7(userId, appId, entityNumber, permItemId, propKey, customParam);
    }

    /**
     * List-source admin-org lookup that returns sub-org information through the WithSub helper
     * path, with an empty custom map.
     */
    @Override
    public AuthorizedOrgResultWithSub getAuthorizedAdminOrgsWithSub(Long userId, String appId, String entityNumber, String permItemId, String propKey) {
        return getUserAdminOrgsWithSub(userId, appId, entityNumber, permItemId, propKey, Maps.newHashMapWithExpectedSize(0));
    }

    /**
     * F7-source counterpart of getAuthorizedAdminOrgsWithSub, also starting from an empty custom
     * map.
     */
    @Override
    public AuthorizedOrgResultWithSub getAuthorizedAdminOrgsF7WithSubInfo(Long userId, String appId, String entityNumber, String permItemId, String propKey) {
        return getUserAdminOrgsF7WithSub(userId, appId, entityNumber, permItemId, propKey, Maps.newHashMapWithExpectedSize(0));
    }

    /**
     * All org-team wrappers funnel into getUserOrgTeamsCommon. They differ only in whether a date
     * window is put into the map and whether the list or the F7 source code is passed.
     */
    @Override
    public AuthorizedOrgTeamResult getAuthorizedOrgTeams(Long userId, String appId, String entityNumber, String permItemId, String propKey) {
        return getUserOrgTeamsCommon(userId, appId, entityNumber, permItemId, propKey, Maps.newHashMapWithExpectedSize(0), MethodSource.METHOD_LIST.getCode());
    }

    @Override
    public AuthorizedOrgTeamResult getAuthorizedOrgTeamsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey) {
        return getUserOrgTeamsCommon(userId, appId, entityNumber, permItemId, propKey, Maps.newHashMapWithExpectedSize(0), MethodSource.METHOD_F7.getCode());
    }

    @Override
    public AuthorizedOrgTeamResult getAuthorizedOrgTeamsWithDate(Long userId, String appId, String entityNumber, String permItemId, String propKey, Date bsedTime, Date bsledTime) {
        Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(2);
        customParam.put("hr_dataperm_bsedtime", bsedTime);
        customParam.put("hr_dataperm_bsledtime", bsledTime);
        return getUserOrgTeamsCommon(userId, appId, entityNumber, permItemId, propKey, customParam, MethodSource.METHOD_LIST.getCode());
    }

    @Override
    public AuthorizedOrgTeamResult getAuthorizedOrgTeamsF7WithDate(Long userId, String appId, String entityNumber, String permItemId, String propKey, Date bsedTime, Date bsledTime) {
        Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(2);
        customParam.put("hr_dataperm_bsedtime", bsedTime);
        customParam.put("hr_dataperm_bsledtime", bsledTime);
        return getUserOrgTeamsCommon(userId, appId, entityNumber, permItemId, propKey, customParam, MethodSource.METHOD_F7.getCode());
    }

    @Override
    public AuthorizedOrgTeamResult getUserOrgTeams(Long userId, String appId, String entityNumber, String permItemId, String propKey, Map<String, Object> customParam) {
        return getUserOrgTeamsCommon(userId, appId, entityNumber, permItemId, propKey, customParam, MethodSource.METHOD_LIST.getCode());
    }

    @Override
    public AuthorizedOrgTeamResult getUserOrgTeamsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey, Map<String, Object> customParam) {
        return getUserOrgTeamsCommon(userId, appId, entityNumber, permItemId, propKey, customParam, MethodSource.METHOD_F7.getCode());
    }

    /**
     * This path uses the five-argument dealComParam, so customParam never receives the caller and
     * source keys and is not forwarded. Only the two dates are read from it, and customParam is
     * read directly, so it must not be null.
     */
    private AuthorizedOrgTeamResult getUserOrgTeamsCommon(Long userId, String appId, String entityNumber, String permItemId, String propKey, Map<String, Object> customParam, String methodSource) {
        long start = System.currentTimeMillis();
        // invokeMethod only names the public entry in log lines; it does not change the
        // calculation.
        String invokeMethod = "getUserOrgTeams";
        if (HRStringUtils.equals(methodSource, MethodSource.METHOD_F7.getCode())) {
            invokeMethod = "getUserOrgTeamsF7";
        }
        // A key that is absent yields a null date. A value of another type stored under either key
        // makes the cast throw ClassCastException before any permission check.
        Date bsedTime = (Date) customParam.get("hr_dataperm_bsedtime");
        Date bsledTime = (Date) customParam.get("hr_dataperm_bsledtime");
        LOGGER.info("HRDataPermService {} entry parameter, userId:{},appId:{},entityNumber:{},permItemId:{},propKey:{},customParam:{}", invokeMethod, userId, appId, entityNumber, permItemId, propKey);
        // The returned ComParamObj holds the normalised appId and permItemId and the trimmed
        // propKey. They replace the arguments below, so the helper and the second log line see the
        // converted values.
        ComParamObj comParamObj = dealComParam(appId, permItemId, propKey, userId, entityNumber);
        if (comParamObj.isNoPermission()) {
            LOGGER.info("HRDataPermService {} hasnot_permission,return not data permission.", invokeMethod);
            return new AuthorizedOrgTeamResult(false);
        }
        appId = comParamObj.getAppId();
        permItemId = comParamObj.getPermItemId();
        propKey = comParamObj.getPropKey();
        LOGGER.info("HRDataPermService {} transform parameter, userId:{} ,appId:{},entityNumber:{},permItemId:{},propKey:{}", invokeMethod, userId, appId, entityNumber, permItemId, propKey);
        // The list or F7 code chosen by the public wrapper is forwarded unchanged, together with
        // both dates.
        AuthorizedOrgTeamResult result = HROrgTeamServiceHelper.calAuthorizedOrgTeamsResult(userId, appId, entityNumber, permItemId, propKey, methodSource, bsedTime, bsledTime);
        LOGGER.info("HRDataPermService {} result,cost_mills:{},return:{}", invokeMethod, System.currentTimeMillis() - start, result);
        return result;
    }

    /**
     * The dimension number is resolved to an id inside dealComParam, but only after the permission
     * check passes. A refused check returns DimValueResult(false) without looking the dimension
     * up.
     */
    @Override
    public DimValueResult getEntityDimValue(Long userId, String appId, String entityNumber, String permItemId, String dimNumber) {
        long start = System.currentTimeMillis();
        LOGGER.info("HRDataPermService getEntityDimValue entry parameter, userId:{} ,appId:{},entityNumber:{},permItemId:{},dimNumber:{}", userId, appId, entityNumber, permItemId, dimNumber);
        ComParamObj comParamObj = dealComParam(appId, permItemId, userId, entityNumber, dimNumber);
        if (comParamObj.isNoPermission()) {
            LOGGER.info("HRDataPermService getEntityDimValue hasnot_permission,return not data permission.");
            return new DimValueResult(false);
        }
        appId = comParamObj.getAppId();
        permItemId = comParamObj.getPermItemId();
        Long dimId = comParamObj.getDimId();
        LOGGER.info("HRDataPermService getEntityDimValue transform parameter, userId:{} ,appId:{},entityNumber:{},permItemId:{},dimNumber:{}", userId, appId, entityNumber, permItemId, dimId);
        // The resolved dimId, not the dimension number, is what the business helper receives.
        DimValueResult result = HRBizPermServiceHelper.getEntityDimValue(userId, appId, entityNumber, permItemId, dimId);
        LOGGER.info("HRDataPermService getEntityDimValue result,cost_mills:{},return:{}", System.currentTimeMillis() - start, result);
        return result;
    }

    /**
     * Same gate and dimension resolution as getEntityDimValue, but it delegates to the WithSub
     * helper and returns DimValueResultWithSub(false) on refusal.
     */
    @Override
    public DimValueResultWithSub getEntityDimValueWithSub(Long userId, String appId, String entityNumber, String permItemId, String dimNumber) {
        long start = System.currentTimeMillis();
        LOGGER.info("HRDataPermService getEntityDimValueWithSub entry parameter, userId:{} ,appId:{},entityNumber:{},permItemId:{},dimNumber:{}", userId, appId, entityNumber, permItemId, dimNumber);
        ComParamObj comParamObj = dealComParam(appId, permItemId, userId, entityNumber, dimNumber);
        if (comParamObj.isNoPermission()) {
            LOGGER.info("HRDataPermService getEntityDimValueWithSub hasnot_permission,return not data permission.");
            return new DimValueResultWithSub(false);
        }
        appId = comParamObj.getAppId();
        permItemId = comParamObj.getPermItemId();
        Long dimId = comParamObj.getDimId();
        LOGGER.info("HRDataPermService getEntityDimValueWithSub transform parameter, userId:{} ,appId:{},entityNumber:{},permItemId:{},dimNumber:{}", userId, appId, entityNumber, permItemId, dimId);
        DimValueResultWithSub result = HRBizPermServiceHelper.getEntityDimValueWithSub(userId, appId, entityNumber, permItemId, dimId);
        LOGGER.info("HRDataPermService getEntityDimValueWithSub result,cost_mills:{},return:{}", System.currentTimeMillis() - start, result);
        return result;
    }

    /**
     * The seven-argument dealComParam tags customParam with permMserviceCallerKey=biz and
     * permMserviceSourceKey=list before the org calculation runs.
     */
    @Override
    public AuthorizedOrgResult getUserAdminOrgs(Long userId, String appId, String entityNumber, String permItemId, String propKey, Map<String, Object> customParam) {
        long start = System.currentTimeMillis();
        LOGGER.info("HRDataPermService getUserAdminOrgs entry parameter, userId:{} ,appId:{},entityNumber:{},permItemId:{},propKey:{},customParam:{}", userId, appId, entityNumber, permItemId, propKey, customParam);
        ComParamObj comParamObj = dealComParam(appId, permItemId, propKey, customParam, userId, entityNumber, MethodSource.METHOD_LIST.getCode());
        if (comParamObj.isNoPermission()) {
            LOGGER.info("HRDataPermService getUserAdminOrgs hasnot_permission,return not data permission.");
            return new AuthorizedOrgResult(false);
        }
        appId = comParamObj.getAppId();
        permItemId = comParamObj.getPermItemId();
        propKey = comParamObj.getPropKey();
        // From here on, the map stored on ComParamObj is used instead of the argument, because
        // dealComParam may have replaced a null map and has added the tagging keys.
        customParam = comParamObj.getCustomParam();
        LOGGER.info("HRDataPermService getUserAdminOrgs transform parameter, userId:{} ,appId:{},entityNumber:{},permItemId:{},propKey:{},customParam:{}", userId, appId, entityNumber, permItemId, propKey, customParam);
        // resetStructProjectParam receives the same map that is then passed to
        // getAuthorizedAdminOrgs, so anything it writes reaches the org calculation. Both calls
        // get the list source code so that they agree.
        OrgTeamStructProjectServiceHelper.resetStructProjectParam(customParam, entityNumber, propKey, MethodSource.METHOD_LIST.getCode());
        LOGGER.info("HRDataPermService getUserAdminOrgs after resetStructProjectParam,customParam:{}", customParam);
        AuthorizedOrgResult result = HRAdminOrgServiceHelper.getAuthorizedAdminOrgs(userId, appId, entityNumber, permItemId, propKey, MethodSource.METHOD_LIST.getCode(), customParam);
        LOGGER.info("HRDataPermService getUserAdminOrgs result,cost_mills:{},return:{}", System.currentTimeMillis() - start, result);
        return result;
    }

    /**
     * F7 variant. The METHOD_F7 code goes to dealComParam and to both helpers.
     */
    @Override
    public AuthorizedOrgResult getUserAdminOrgsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey, Map<String, Object> customParam) {
        long start = System.currentTimeMillis();
        LOGGER.info("HRDataPermService getUserAdminOrgsF7 entry parameter, userId:{},appId:{},entityNumber:{},permItemId:{},propKey:{},customParam:{}", userId, appId, entityNumber, permItemId, propKey, customParam);
        ComParamObj comParamObj = dealComParam(appId, permItemId, propKey, customParam, userId, entityNumber, MethodSource.METHOD_F7.getCode());
        if (comParamObj.isNoPermission()) {
            LOGGER.info("HRDataPermService getUserAdminOrgsF7 hasnot_permission,return not data permission.");
            return new AuthorizedOrgResult(false);
        }
        appId = comParamObj.getAppId();
        permItemId = comParamObj.getPermItemId();
        propKey = comParamObj.getPropKey();
        customParam = comParamObj.getCustomParam();
        LOGGER.info("HRDataPermService getUserAdminOrgsF7 transform parameter, userId:{} ,appId:{},entityNumber:{},permItemId:{},propKey:{},customParam:{}", userId, appId, entityNumber, permItemId, propKey, customParam);
        OrgTeamStructProjectServiceHelper.resetStructProjectParam(customParam, entityNumber, propKey, MethodSource.METHOD_F7.getCode());
        LOGGER.info("HRDataPermService getUserAdminOrgsF7 after resetStructProjectParam,customParam:{}", customParam);
        AuthorizedOrgResult result = HRAdminOrgServiceHelper.getAuthorizedAdminOrgs(userId, appId, entityNumber, permItemId, propKey, MethodSource.METHOD_F7.getCode(), customParam);
        LOGGER.info("HRDataPermService getUserAdminOrgsF7 result,cost_mills:{},return:{}", System.currentTimeMillis() - start, result);
        return result;
    }

    /**
     * Same preparation as getUserAdminOrgs, including resetStructProjectParam. The result comes
     * from the WithSubInfoTrimRepeated helper instead.
     */
    @Override
    public AuthorizedOrgResultWithSub getUserAdminOrgsWithSub(Long userId, String appId, String entityNumber, String permItemId, String propKey, Map<String, Object> customParam) {
        long start = System.currentTimeMillis();
        LOGGER.info("HRDataPermService getUserAdminOrgsWithSub entry parameter, userId:{},appId:{},entityNumber:{},permItemId:{},propKey:{}", userId, appId, entityNumber, permItemId, propKey);
        ComParamObj comParamObj = dealComParam(appId, permItemId, propKey, customParam, userId, entityNumber, MethodSource.METHOD_LIST.getCode());
        if (comParamObj.isNoPermission()) {
            LOGGER.info("HRDataPermService getUserAdminOrgsWithSub hasnot_permission,return not data permission.");
            return new AuthorizedOrgResultWithSub(false);
        }
        appId = comParamObj.getAppId();
        permItemId = comParamObj.getPermItemId();
        propKey = comParamObj.getPropKey();
        customParam = comParamObj.getCustomParam();
        LOGGER.info("HRDataPermService getUserAdminOrgsWithSub transform parameter, userId:{} ,appId:{},entityNumber:{},permItemId:{},propKey:{},customParam:{}", userId, appId, entityNumber, permItemId, propKey, customParam);
        OrgTeamStructProjectServiceHelper.resetStructProjectParam(customParam, entityNumber, propKey, MethodSource.METHOD_LIST.getCode());
        LOGGER.info("HRDataPermService getUserAdminOrgsWithSub after resetStructProjectParam,customParam:{}", customParam);
        AuthorizedOrgResultWithSub result = HRAdminOrgServiceHelper.getAuthorizedAdminOrgsWithSubInfoTrimRepeated(userId, appId, entityNumber, permItemId, propKey, MethodSource.METHOD_LIST.getCode(), customParam);
        LOGGER.info("HRDataPermService getUserAdminOrgsWithSub result,cost_mills:{},return:{}", System.currentTimeMillis() - start, result);
        return result;
    }

    /**
     * F7 counterpart of getUserAdminOrgsWithSub. It tags the map with f7 and passes the METHOD_F7
     * code to both helpers.
     */
    @Override
    public AuthorizedOrgResultWithSub getUserAdminOrgsF7WithSub(Long userId, String appId, String entityNumber, String permItemId, String propKey, Map<String, Object> customParam) {
        long start = System.currentTimeMillis();
        LOGGER.info("HRDataPermService getUserAdminOrgsF7WithSub entry parameter, userId:{},appId:{},entityNumber:{},permItemId:{},propKey:{}", userId, appId, entityNumber, permItemId, propKey);
        ComParamObj comParamObj = dealComParam(appId, permItemId, propKey, customParam, userId, entityNumber, MethodSource.METHOD_F7.getCode());
        if (comParamObj.isNoPermission()) {
            LOGGER.info("HRDataPermService getUserAdminOrgsF7WithSub hasnot_permission,return not data permission.");
            return new AuthorizedOrgResultWithSub(false);
        }
        appId = comParamObj.getAppId();
        permItemId = comParamObj.getPermItemId();
        propKey = comParamObj.getPropKey();
        customParam = comParamObj.getCustomParam();
        LOGGER.info("HRDataPermService getUserAdminOrgsF7WithSub transform parameter, userId:{} ,appId:{},entityNumber:{},permItemId:{},propKey:{},customParam:{}", userId, appId, entityNumber, permItemId, propKey, customParam);
        OrgTeamStructProjectServiceHelper.resetStructProjectParam(customParam, entityNumber, propKey, MethodSource.METHOD_F7.getCode());
        LOGGER.info("HRDataPermService getUserAdminOrgsF7WithSub after resetStructProjectParam,customParam:{}", customParam);
        AuthorizedOrgResultWithSub result = HRAdminOrgServiceHelper.getAuthorizedAdminOrgsWithSubInfoTrimRepeated(userId, appId, entityNumber, permItemId, propKey, MethodSource.METHOD_F7.getCode(), customParam);
        LOGGER.info("HRDataPermService getUserAdminOrgsF7WithSub result,cost_mills:{},return:{}", System.currentTimeMillis() - start, result);
        return result;
    }

    /**
     * Unlike the admin-org methods, there is no resetStructProjectParam step. The tagged map from
     * dealComParam goes straight to calUserStructProjects.
     */
    @Override
    public AuthorizedStructResult getUserStructProjects(Long userId, String appId, String entityNumber, String permItemId, String propKey, Map<String, Object> customParam) {
        long start = System.currentTimeMillis();
        LOGGER.info("HRDataPermService getUserStructProjects entry parameter, userId:{} ,appId:{},entityNumber:{},permItemId:{},propKey:{},customParam:{}", userId, appId, entityNumber, permItemId, propKey, customParam);
        ComParamObj comParamObj = dealComParam(appId, permItemId, propKey, customParam, userId, entityNumber, MethodSource.METHOD_LIST.getCode());
        if (comParamObj.isNoPermission()) {
            LOGGER.info("HRDataPermService getUserStructProjects hasnot_permission,return not data permission.");
            return new AuthorizedStructResult(false);
        }
        appId = comParamObj.getAppId();
        permItemId = comParamObj.getPermItemId();
        propKey = comParamObj.getPropKey();
        customParam = comParamObj.getCustomParam();
        LOGGER.info("HRDataPermService getUserStructProjects transform parameter, userId:{} ,appId:{},entityNumber:{},permItemId:{},propKey:{},customParam:{}", userId, appId, entityNumber, permItemId, propKey, customParam);
        AuthorizedStructResult result = HRUserStructProjectServiceHelper.calUserStructProjects(userId, appId, entityNumber, permItemId, propKey, MethodSource.METHOD_LIST.getCode(), customParam);
        LOGGER.info("HRDataPermService getUserStructProjects result,cost_mills:{},return:{}", System.currentTimeMillis() - start, result);
        return result;
    }

    /**
     * F7 counterpart of getUserStructProjects; only the source tag and code differ.
     */
    @Override
    public AuthorizedStructResult getUserStructProjectsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey, Map<String, Object> customParam) {
        long start = System.currentTimeMillis();
        LOGGER.info("HRDataPermService getUserStructProjectsF7 entry parameter, userId:{} ,appId:{},entityNumber:{},permItemId:{},propKey:{},customParam:{}", userId, appId, entityNumber, permItemId, propKey, customParam);
        ComParamObj comParamObj = dealComParam(appId, permItemId, propKey, customParam, userId, entityNumber, MethodSource.METHOD_F7.getCode());
        if (comParamObj.isNoPermission()) {
            LOGGER.info("HRDataPermService getUserStructProjectsF7 hasnot_permission,return not data permission.");
            return new AuthorizedStructResult(false);
        }
        appId = comParamObj.getAppId();
        permItemId = comParamObj.getPermItemId();
        propKey = comParamObj.getPropKey();
        customParam = comParamObj.getCustomParam();
        LOGGER.info("HRDataPermService getUserStructProjectsF7 transform parameter, userId:{} ,appId:{},entityNumber:{},permItemId:{},propKey:{},customParam:{}", userId, appId, entityNumber, permItemId, propKey, customParam);
        AuthorizedStructResult result = HRUserStructProjectServiceHelper.calUserStructProjects(userId, appId, entityNumber, permItemId, propKey, MethodSource.METHOD_F7.getCode(), customParam);
        LOGGER.info("HRDataPermService getUserStructProjectsF7 result,cost_mills:{},return:{}", System.currentTimeMillis() - start, result);
        return result;
    }

    /**
     * Counts the users holding any role that carries the permission item on the entity within the
     * application. It joins in memory two data sets read through different database routes. There
     * is no permission check or app-number conversion here, so appId is compared as given with
     * fbizappid. Both data sets are closed by try-with-resources.
     */
    @Override
    public int getUserCount(String appId, String entityNumber, String permItemId) {
        try (DataSet permDataSet = DB.queryDataSet("kd.hr.hrcs.mservice.HRCSBizDataPermissionService.getUserCount#perm", DBRoute.permission,
                "select froleid from t_perm_rolepermdetial where fbizappid=? and fentitytypeid=? and fpermitemid=?",
                new Object[]{appId, entityNumber, permItemId});
             DataSet userRoleSet = DB.queryDataSet("kd.hr.hrcs.mservice.HRCSBizDataPermissionService.getUserCount#userRole", DBRoute.of("hr"),
                     "select fuserid,froleid from t_hrcs_userrolerelat")) {
            // The join is on froleid, so a user holding several qualifying roles yields one joined
            // row per role. Only fuserid is kept, and the count over it is taken with its flag set
            // to true.
            return userRoleSet
                    .join(permDataSet)
                    .on("froleid", "froleid")
                    .select(new String[]{"fuserid"})
                    .finish()
                    .count("fuserid", true);
        }
    }

    /**
     * Builds a per-user dimension result for one page of users who hold a role with the permission
     * item. Role ids come from perm_roleperm. Users come from hrcs_userrolerelat filtered by those
     * roles, with user.id given as the sort field and a distinct option, so each page is drawn
     * from one fixed ordering.
     */
    @Override
    public Map<Long, DimValueResult> getUserDimValue(String appId, String entityNumber, String permItemId, String dimNumber, int page, int pageSize) {
        // Converts a possible app number into the app id before it is used in the role filters and
        // the helper calls.
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // The dimension id is looked up up front but used only on the generic, non-adminorgteam
        // path at the end.
        Long dimId = DimService.getDimIdByNumber(dimNumber);
        HRBaseServiceHelper permServiceHelper = new HRBaseServiceHelper("perm_roleperm");
        Set<String> roleIdSet = permServiceHelper.queryOriginalCollection("roleid.id", new QFilter[]{
                new QFilter("roleperm.bizapp.id", "=", appId),
                new QFilter("roleperm.entity.id", "=", entityNumber),
                new QFilter("roleperm.permitem.id", "=", permItemId)
        }).stream().map(it -> it.getString("roleid.id"))
                .collect(Collectors.toSet());

        Set<Long> userIdSet = new HashSet<>(16);
        // page counts from 1. For example, page 3 with pageSize 20 skips (3-1)*20 = 40 users and
        // reads the next 20 user ids.
        try (DataSet ds = ORM.create().queryDataSet(
                "kd.hr.hrcs.mservice.HRCSBizDataPermissionService.getDimValue#userRoleRelat",
                "hrcs_userrolerelat", "user.id",
                new QFilter[]{new QFilter("role.id", "in", roleIdSet)},
                "user.id", (page - 1) * pageSize, pageSize,
                WithDistinctable.get()
        )) {
            while (ds.hasNext()) {
                userIdSet.add(ds.next().getLong("user.id"));
            }
        }

        // A page with no users returns an empty map before any per-user calculation.
        if (CollectionUtils.isEmpty(userIdSet)) {
            return Maps.newHashMapWithExpectedSize(0);
        }

        // The adminorgteam dimension is answered through the admin-org calculation rather than the
        // generic dimension lookup. That calculation needs the entity's property that carries this
        // dimension, so the property key is looked up first.
        if (HRStringUtils.equals(dimNumber, "adminorgteam")) {
            String propKey = "";
            List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(16);
            qFilters.add(new QFilter("entitytype", "=", entityNumber));
            HRBaseServiceHelper entityCtrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
            DynamicObject[] entityCtrlDys = entityCtrlHelper.query("entryentity.dimension,entryentity.propkey,entryentity.authrange", HRPermCommonUtil.listToQFilters(qFilters));
            for (DynamicObject entityCtrlDy : entityCtrlDys) {
                DynamicObjectCollection entryColl = entityCtrlDy.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryDy : entryColl) {
                    String dimensionNumber = entryDy.getString("dimension.number");
                    String authRange = entryDy.getString("authrange");
                    // Only an adminorgteam entry whose authrange is 1 or 3 supplies the property
                    // key. The break leaves only the inner loop, so a matching entry in a later
                    // hrcs_entityctrl record replaces an earlier one.
                    if (Objects.equals(dimensionNumber, "adminorgteam") &&
                            (HRStringUtils.equals(authRange, "1") || HRStringUtils.equals(authRange, "3"))) {
                        propKey = entryDy.getString("propkey");
                        break;
                    }
                }
            }
            Map<Long, DimValueResult> resultMap = Maps.newHashMapWithExpectedSize(16);
            for (Long userId : userIdSet) {
                // With no matching configuration, propKey stays empty and every user on the page
                // is reported with DimValueResult(true).
                if (HRStringUtils.isEmpty(propKey)) {
                    resultMap.put(userId, new DimValueResult(true));
                } else {
                    // Each user costs one full getAuthorizedAdminOrgSet call, including its own
                    // app-id conversion and permission check, so page size directly bounds this
                    // work.
                    AuthorizedOrgResult orgResult = getAuthorizedAdminOrgSet(userId, appId, entityNumber, permItemId, propKey);
                    if (orgResult.isHasAllOrgPerm()) {
                        resultMap.put(userId, new DimValueResult(true));
                    } else {
                        // The DimValueResult constructor used here takes a set of strings, so org
                        // ids are converted. For example, orgs [1001, 1002] become {"1001",
                        // "1002"}.
                        List<Long> orgIds = orgResult.getHasPermOrgs();
                        Set<String> orgIdStrs = Sets.newHashSetWithExpectedSize(orgIds.size());
                        for (Long orgId : orgIds) {
                            orgIdStrs.add(orgId.toString());
                        }
                        resultMap.put(userId, new DimValueResult(false, orgIdStrs));
                    }
                }
            }
            return resultMap;
        }

        // Other dimensions go straight to HRBizPermServiceHelper.getEntityDimValue with the
        // dimension id. This skips the checkPermission gate that the public getEntityDimValue
        // applies.
        Map<Long, DimValueResult> resultMap = Maps.newHashMapWithExpectedSize(userIdSet.size());
        for (Long userId : userIdSet) {
            resultMap.put(userId, HRBizPermServiceHelper.getEntityDimValue(userId, appId, entityNumber, permItemId, dimId));
        }
        return resultMap;
    }

    /**
     * Wraps getUserListByDim for the single dimension adminorgteam with one org id. It turns the
     * result map into an HrApiResponse: code and msg are always copied, and userIds is attached as
     * data only when the code equals the success code.
     */
    @Override
    public HrApiResponse<Map<String, Object>> getUserListByAdminOrg(String appId, String entityNumber, String roleNumber, Long adminOrgId) {
        try {
            LOGGER.info("HRDataPermService getUserListByAdminOrg entry parameter, appId:{},entityNumber:{},roleNumber:{},adminOrgId:{}", appId, entityNumber, roleNumber, adminOrgId);
            // The app id is converted here and again inside getUserListByDim; converting an id
            // that is already an id is what the second call receives.
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            Map<String, List<Object>> dimValList = Maps.newHashMapWithExpectedSize(1);
            dimValList.put("adminorgteam", Lists.newArrayList(adminOrgId));
            Map<String, Object> hasPermUserResult = getUserListByDim(roleNumber, appId, entityNumber, dimValList);
            String resultCode = (String) hasPermUserResult.get("code");
            HrApiResponse<Map<String, Object>> apiResult = new HrApiResponse<>();
            apiResult.setCode(resultCode);
            apiResult.setErrorMessage((String) hasPermUserResult.get("msg"));
            if (HRStringUtils.equals(resultCode, EnumResponseCode.SUCCESS.getCode())) {
                Map<String, Object> resultData = Maps.newHashMapWithExpectedSize(1);
                resultData.put("userIds", hasPermUserResult.get("userIds"));
                apiResult.setData(resultData);
            }
            LOGGER.info("HRDataPermService getUserListByAdminOrg result success:{},message:{},data:{}", apiResult.isSuccess(), apiResult.getErrorMessage(), apiResult.getData());
            return apiResult;
        } catch (Exception ex) {
            LOGGER.error("microService getUserListByAdminOrg error.", ex);
            return HrApiResponse.fail(EnumResponseCode.FAIL.getCode(), ex.getMessage());
        }
    }

    /**
     * Decides whether a user may see one record described by field values. The functional
     * permission is checked first, and then whether any of the user's roles has data rules that
     * match those values for this user. propValueMap is printed with toString before any check, so
     * it must not be null.
     */
    @Override
    public boolean hasDataPermByPropValues(long userId, String appId, String entityNumber, String permItemId, Map<String, Object> propValueMap) {
        LOGGER.info("HRDataPermService hasDataPermByPropValues entry parameter, userId:{},appId:{},entityNumber:{},propValueMap:{}", userId, appId, entityNumber, propValueMap.toString());
        boolean hasPerm = PermissionServiceHelper.checkPermission(userId, appId, entityNumber, permItemId);
        if (!hasPerm) {
            LOGGER.info("HRDataPermService hasDataPermByPropValues hasnot_permission,return not data permission.");
            return false;
        }

        // A user who passes checkPermission but has no role rows for this entity and item is
        // treated as unrestricted and gets true.
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, entityNumber, permItemId);
        if (CollectionUtils.isEmpty(userRoleInfoList)) {
            LOGGER.info("HRDataPermService hasDataPermByPropValues result,user have not role,return true.");
            return true;
        }

        // Field values are mapped to dimension values. When no field maps to a dimension, there is
        // nothing to restrict on and the answer is true.
        Map<String, Object> dimValMap = UserRoleService.fieldMap2DimMap(entityNumber, propValueMap);
        if (CollectionUtils.isEmpty(dimValMap)) {
            return true;
        }
        // The role lookup takes a list of candidate values per dimension, so each value is
        // wrapped. For example, {adminorgteam=1001} becomes {adminorgteam=[1001]}.
        Map<String, List<Object>> dimValList = Maps.newHashMapWithExpectedSize(16);
        for (Map.Entry<String, Object> paraEntry : dimValMap.entrySet()) {
            dimValList.put(paraEntry.getKey(), Lists.newArrayList(paraEntry.getValue()));
        }
        // find role cross dimension value
        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        Map<String, String> roleMap = UserRoleServiceHelper.getRoleNumbersByIds(roleIds);
        // Roles are tried one by one, and the first role whose lookup succeeds and lists this user
        // returns true. A lookup with a non-success code is skipped rather than ending the loop,
        // and false is returned only after every role misses.
        for (String roleId : roleIds) {
            String roleNumber  = roleMap.get(roleId);
            // Only userId is given as the candidate list, and the returned userIds are then
            // checked for that id. A role id missing from roleMap passes a null role number.
            Map<String, Object> userListResult = UserRoleService.getUserListByDimsAndGivenUsers(appId, entityNumber, roleNumber, dimValList, Lists.newArrayList(userId));
            String resultCode = (String) userListResult.get("code");
            if (HRStringUtils.equals(resultCode, EnumResponseCode.SUCCESS.getCode())) {
                List<Long> hasPermUserIds = (List<Long>) userListResult.get("userIds");
                LOGGER.debug("HRDataPermService hasDataPermByPropValues roleNumber:{},hasPermUserIds:{}", roleNumber, hasPermUserIds);
                if (hasPermUserIds.contains(userId)) {
                    LOGGER.debug("HRDataPermService hasDataPermByPropValues result:true");
                    return true;
                }
            }
        }

        LOGGER.info("HRDataPermService hasDataPermByPropValues result:false");
        return false;
    }


    /**
     * Never throws. Any exception becomes a map whose code is the failure code and whose msg is
     * the exception message, the same two keys that getUserListByAdminOrg reads back.
     */
    @Override
    public Map<String, Object> getUserListByDim(String roleNumber, String appId, String entityNumber, Map<String, List<Object>> dimValList) {
        try {
            LOGGER.info("HRCSPermManageService getUserListByDim entry parameter, roleNumber:{},appId:{},entityNumber:{},dimValList:{}", roleNumber, appId, entityNumber, dimValList);
            // Normalises a possible app number to the app id before the role lookup.
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            Map<String, Object> resultData = UserRoleService.getUserListByDims(appId, entityNumber, roleNumber, dimValList);
            LOGGER.info("HRCSPermManageService getUserListByDim result data:{}", resultData);
            return resultData;
        } catch (Exception ex) {
            LOGGER.error("HRDataPermService microService getUserListByDim error.", ex);
            Map<String, Object> resultData = Maps.newHashMapWithExpectedSize(2);
            resultData.put("code", EnumResponseCode.FAIL.getCode());
            resultData.put("msg", ex.getMessage());
            return resultData;
        }
    }

    /**
     * Returns the property key configured in hrcs_orgtreepermpropcfg for the entity, or null when
     * the entity has no configuration row. Only one row is read, matched on entitytype.id.
     */
    @Override
    public String getOrgTreePermPropCfg(String entityNumber) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_orgtreepermpropcfg");
        DynamicObject propCfg = helper.queryOriginalOne("propkey", new QFilter("entitytype.id", "=", entityNumber));
        if (propCfg == null) {
            LOGGER.info("getOrgTreePermPropCfg entityNumber:{},not exist", entityNumber);
            return null;
        }

        String propKey = propCfg.getString("propkey");
        LOGGER.info("getOrgTreePermPropCfg entityNumber:{},propKey:{}", entityNumber, propKey);
        return propKey;
    }


    /**
     * Carries the normalised parameters from the dealComParam overloads back to the public
     * methods. When noPermission is true, the other fields are left unset, so callers read them
     * only after checking isNoPermission.
     */
    private static class ComParamObj {
        String appId;
        String permItemId;
        String propKey;
        Map<String, Object> customParam;
        /**
         * Defaults to false, meaning the call is allowed until the base overload's permission
         * check sets it.
         */
        boolean noPermission;
        /**
         * Set only by the dimNumber overload; null on every other path.
         */
        Long dimId;

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getPermItemId() {
            return permItemId;
        }

        public void setPermItemId(String permItemId) {
            this.permItemId = permItemId;
        }

        public String getPropKey() {
            return propKey;
        }

        public void setPropKey(String propKey) {
            this.propKey = propKey;
        }

        public Map<String, Object> getCustomParam() {
            return customParam;
        }

        public void setCustomParam(Map<String, Object> customParam) {
            this.customParam = customParam;
        }

        public boolean isNoPermission() {
            return noPermission;
        }

        public void setNoPermission(boolean noPermission) {
            this.noPermission = noPermission;
        }

        public Long getDimId() {
            return dimId;
        }

        public void setDimId(Long dimId) {
            this.dimId = dimId;
        }
    }

    /**
     * Outermost layer for the admin-org and structure-project calls. It validates, delegates to
     * the propKey overload, and then prepares customParam. Missing parameters are only logged,
     * never rejected, so a blank propKey still flows on to the helpers.
     */
    private ComParamObj dealComParam(String appId, String permItemId, String propKey, Map<String, Object> customParam, Long userId, String entityNumber,
                                     String methodType) {
        Set<String> missingParamNames = new HashSet<>(8);
        checkMustParam(appId, "appId", missingParamNames);
        checkMustParam(permItemId, "permItemId", missingParamNames);
        checkMustParam(propKey, "propKey", missingParamNames);
        checkMustParam(userId, "userId", missingParamNames);
        checkMustParam(entityNumber, "entityNumber", missingParamNames);
        // The warning lists every missing name at once. For example, blank appId and propKey give
        // param[appId,propKey] Cannot be empty, in set iteration order.
        if (HRCollUtil.isNotEmpty(missingParamNames)) {
            LOGGER.warn("param[".concat(String.join(",", missingParamNames)).concat("] Cannot be empty"));
        }
        // The propKey overload repeats the same checks, so on this path a missing value is warned
        // about twice.
        ComParamObj comParamObj = dealComParam(appId, permItemId, propKey, userId, entityNumber);
        if (comParamObj.isNoPermission()) {
            return comParamObj;
        }
        // customParam goes through nullGuard before keys are added. Callers then use the map
        // stored on ComParamObj rather than their own argument, so they work with whatever
        // nullGuard returned.
        customParam = PermCheckUtil.nullGuard(customParam);
        // methodType is list or f7 from the public callers. The two keys record biz as the caller
        // and the method type as the source.
        if (HRStringUtils.isNotBlank(methodType)) {
            customParam.put("permMserviceCallerKey", "biz");
            customParam.put("permMserviceSourceKey", methodType);
        }
        comParamObj.setCustomParam(customParam);
        return comParamObj;
    }

    /**
     * Adds propKey handling on top of the base overload. propKey is trimmed by trimDataPermPropKey
     * only after the permission check passes, so a refused call returns with propKey unset.
     */
    private ComParamObj dealComParam(String appId, String permItemId, String propKey, Long userId, String entityNumber) {
        Set<String> missingParamNames = new HashSet<>(8);
        checkMustParam(appId, "appId", missingParamNames);
        checkMustParam(permItemId, "permItemId", missingParamNames);
        checkMustParam(propKey, "propKey", missingParamNames);
        checkMustParam(userId, "userId", missingParamNames);
        checkMustParam(entityNumber, "entityNumber", missingParamNames);
        if (HRCollUtil.isNotEmpty(missingParamNames)) {
            LOGGER.warn("param[".concat(String.join(",", missingParamNames)).concat("] Cannot be empty"));
        }
        ComParamObj comParamObj = dealComParam(appId, permItemId, userId, entityNumber);
        if (comParamObj.isNoPermission()) {
            return comParamObj;
        }
        propKey = HRDataPermServiceHelper.trimDataPermPropKey(propKey);
        comParamObj.setPropKey(propKey);
        return comParamObj;
    }

    /**
     * Collects the missing dimension arguments, runs the base permission check, and then resolves
     * dimNumber to its id with DimService. The lookup happens only for permitted calls.
     */
    private ComParamObj dealComParam(String appId, String permItemId, Long userId, String entityNumber, String dimNumber) {
        Set<String> missingParamNames = new HashSet<>(8);
        checkMustParam(appId, "appId", missingParamNames);
        checkMustParam(permItemId, "permItemId", missingParamNames);
        checkMustParam(userId, "userId", missingParamNames);
        checkMustParam(entityNumber, "entityNumber", missingParamNames);
        checkMustParam(dimNumber, "dimNumber", missingParamNames);
        if (HRCollUtil.isNotEmpty(missingParamNames)) {
        }
        ComParamObj comParamObj = dealComParam(appId, permItemId, userId, entityNumber);
        if (comParamObj.isNoPermission()) {
            return comParamObj;
        }
        comParamObj.setDimId(DimService.getDimIdByNumber(dimNumber));
        return comParamObj;
    }

    /**
     * Every public per-user query passes through here. The app id is derived from what may be an
     * app number, and the permission item is converted for the entity by DynamicFormHelper.
     * checkPermission is called with those converted values, so the check and the later helper
     * calls use the same ids.
     */
    private ComParamObj dealComParam(String appId, String permItemId, Long userId, String entityNumber) {
        ComParamObj comParamObj = new ComParamObj();
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        permItemId = DynamicFormHelper.convertVirFieldEntityNewPermItem(entityNumber, permItemId);
        boolean hasPerm = PermissionServiceHelper.checkPermission(userId, appId, entityNumber, permItemId);
        if (!hasPerm) {
            comParamObj.setNoPermission(true);
            return comParamObj;
        }
        comParamObj.setAppId(appId);
        comParamObj.setPermItemId(permItemId);
        return comParamObj;
    }

    /**
     * Java overload resolution picks this version for String arguments. Blank strings, such as
     * only spaces, count as missing.
     */
    private void checkMustParam(String paramVal, String paramKey, Set<String> missingParamNames) {
        if (HRStringUtils.isBlank(paramVal)) {
            missingParamNames.add(paramKey);
        }
    }

    /**
     * Used for Long and Date arguments such as userId and the date window; emptiness is judged by
     * HRObjectUtils.isEmpty.
     */
    private void checkMustParam(Object paramVal, String paramKey, Set<String> missingParamNames) {
        if (HRObjectUtils.isEmpty(paramVal)) {
            missingParamNames.add(paramKey);
        }
    }

    /**
     * appId is only logged. The answer depends on entityNumber alone and comes from the cached
     * helper, with no permission check.
     */
    @Override
    public boolean isIgnoreEntityDataRule(String appId, String entityNumber) {
        LOGGER.info("invoke HRCSBizDataPermissionService deprecated_method: isIgnoreEntityDataRule");
        LOGGER.info("HRDataPermService isIgnoreEntityDataRule entry parameter, appId:{},entityNumber:{}", appId, entityNumber);
        return HREntityIgnorePermServiceHelperWithCache.isIgnoreEntityDataRuleWithCache(entityNumber);
    }

}
