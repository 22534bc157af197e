/*
 * The business data permission service: what a user may see of an entity (admin orgs, org teams,
 * structure projects, dimension values) and which users a role's dimension values reach.
 */
package kd.hr.hrcs.mservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.model.DimValueResultWithSub;

/**
 * 业务数据权限服务
 */
public interface IHRCSBizDataPermissionService {

    /**
     * propKey names the org property of the entity that the permission is checked on, and
     * permItemId the permission item being exercised.
     */
    AuthorizedOrgResult getAuthorizedAdminOrgSet(Long userId, String appId, String entityNumber, String permItemId, String propKey);

    /**
     * The WithDate variants take bsedTime and bsledTime, passed through as the date range the org
     * data is judged in.
     */
    AuthorizedOrgResult getAuthorizedAdminOrgSetWithDate(Long userId, String appId, String entityNumber, String permItemId, String propKey, Date bsedTime, Date bsledTime);

    /**
     * The F7 variants serve selection lists rather than data queries; they have the same
     * parameters as the plain form.
     */
    AuthorizedOrgResult getAuthorizedAdminOrgsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey);

    AuthorizedOrgResult getAuthorizedAdminOrgsF7WithDate(Long userId, String appId, String entityNumber, String permItemId, String propKey, Date bsedTime, Date bsledTime);

    /**
     * The WithSub variants answer AuthorizedOrgResultWithSub, which carries information about
     * sub-orgs as well as the orgs themselves.
     */
    AuthorizedOrgResultWithSub getAuthorizedAdminOrgsWithSub(Long userId, String appId, String entityNumber, String permItemId, String propKey);

    AuthorizedOrgResultWithSub getAuthorizedAdminOrgsF7WithSubInfo(Long userId, String appId, String entityNumber, String permItemId, String propKey);

    /**
     * Same family as the admin org methods, but over org teams, with the same plain, F7 and
     * WithDate forms.
     */
    AuthorizedOrgTeamResult getAuthorizedOrgTeams(Long userId, String appId, String entityNumber, String permItemId, String propKey);

    AuthorizedOrgTeamResult getAuthorizedOrgTeamsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey);

    AuthorizedOrgTeamResult getAuthorizedOrgTeamsWithDate(Long userId, String appId, String entityNumber, String permItemId, String propKey, Date bsedTime, Date bsledTime);

    AuthorizedOrgTeamResult getAuthorizedOrgTeamsF7WithDate(Long userId, String appId, String entityNumber, String permItemId, String propKey, Date bsedTime, Date bsledTime);

    /**
     * The getUser* methods add a customParam map that is passed to the implementation for extra
     * conditions.
     */
    AuthorizedOrgTeamResult getUserOrgTeams(Long userId, String appId, String entityNumber, String permItemId, String propKey, Map<String, Object> customParam);

    AuthorizedOrgTeamResult getUserOrgTeamsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey, Map<String, Object> customParam);

    /**
     * dimNumber selects which permission dimension's values are returned for the user.
     */
    DimValueResult getEntityDimValue(Long userId, String appId, String entityNumber, String permItemId, String dimNumber);

    DimValueResultWithSub getEntityDimValueWithSub(Long userId, String appId, String entityNumber, String permItemId, String dimNumber);

    AuthorizedOrgResult getUserAdminOrgs(Long userId, String appId, String entityNumber, String permItemId, String propKey, Map<String, Object> customParam);

    AuthorizedOrgResult getUserAdminOrgsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey, Map<String, Object> customParam);

    AuthorizedOrgResultWithSub getUserAdminOrgsWithSub(Long userId, String appId, String entityNumber, String permItemId, String propKey, Map<String, Object> customParam);

    AuthorizedOrgResultWithSub getUserAdminOrgsF7WithSub(Long userId, String appId, String entityNumber, String permItemId, String propKey, Map<String, Object> customParam);

    /**
     * Structure-project counterpart of the admin org lookups, with the same customParam and F7
     * forms.
     */
    AuthorizedStructResult getUserStructProjects(Long userId, String appId, String entityNumber, String permItemId, String propKey, Map<String, Object> customParam);

    AuthorizedStructResult getUserStructProjectsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey, Map<String, Object> customParam);

    /**
     * Counts users holding the permission item on the entity in the app; pair it with
     * getUserDimValue to page through them.
     */
    int getUserCount(String appId, String entityNumber, String permItemId);

    /**
     * Answers one page of users, keyed by user id; page and pageSize are passed straight through,
     * so their base (0 or 1) is the implementation's.
     */
    Map<Long, DimValueResult> getUserDimValue(String appId, String entityNumber, String permItemId, String dimNumber, int page, int pageSize);

    /**
     * Inverse lookup: the users that a role's permissions reach for one admin org.
     */
    HrApiResponse<Map<String, Object>> getUserListByAdminOrg(String appId, String entityNumber, String roleNumber, Long adminOrgId);

    /**
     * Checks a concrete set of property values, given as property key to value, instead of
     * returning a filter.
     */
    boolean hasDataPermByPropValues(long userId, String appId, String entityNumber, String permItemId, Map<String, Object> propValueMap);

    /**
     * dimValList maps a dimension to the values to match; the answer lists the users the role
     * reaches with them.
     */
    Map<String, Object> getUserListByDim(String roleNumber, String appId, String entityNumber, Map<String, List<Object>> dimValList);

    String getOrgTreePermPropCfg(String entityNumber);

    /**
     * Marked deprecated, so callers get a compiler warning.
     */
    @Deprecated
    boolean isIgnoreEntityDataRule(String appId, String entityNumber);
}
