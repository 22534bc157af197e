/*
 * Keeps the HR business-unit (HRBU) strategies of admin orgs: a manage-employee strategy
 * (hrcs_empstrategy) and a manage-org strategy (hrcs_orgstrategy) per org. A strategy row holds org,
 * enable ("1"/"0") and entries (entryentity) that name, per business field relation
 * (bussinessfieldrel) with its business type (businesstype) and business object (businessobject), the
 * HRBU in charge (hrbu). Project teams keep rows of the same shape (see ProjStrategyServiceHelper).
 * Enabling creates the missing strategies of the orgs; the lookups read enabled strategies only.
 */
package kd.hr.hrcs.bussiness.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hrcs.bussiness.strategy.StrategyApiServiceHelper;

/**
 * 行政组织HR业务单元策略服务
 */
public class StrategyServiceHelper {

    /**
     * These are the admin-org strategy entities. ProjStrategyServiceHelper calls the public
     * entity-number methods with its own project-team entities.
     */
    public static final String EMP_STRATEGY = "hrcs_empstrategy";
    public static final String ORG_STRATEGY = "hrcs_orgstrategy";
    /** 分录字段与请求map中的键 */
    private static final String[][] ENTRY_FIELDS = {{"bussinessfieldrel", "bussinessFieldRelId"},
            {"businesstype", "businessTypeId"}, {"businessobject", "businessObjectId"}, {"hrbu", "hrBuId"}};

    private StrategyServiceHelper() {
    }

    /**
     * 启用组织的策略，没有策略的组织新建策略
     */
    public static HRMServiceResult enableOrgStrategyByOrgTwice(List<Long> orgIds) {
        // The returned count is the number of rows saved in the two entities together. Because
        // missing strategies are created, three distinct org ids give six.
        return countResult(setStrategyEnable(EMP_STRATEGY, orgIds, true, true)
                + setStrategyEnable(ORG_STRATEGY, orgIds, true, true));
    }

    /**
     * 为新增组织建立（或启用）策略
     */
    public static HRMServiceResult enableOrgStrategyByOrg(List<DynamicObject> orgDyList) {
        List<Long> orgIds = new ArrayList<>(orgDyList.size());
        // Each org object must carry an id. A null id would reach the org filter and the new
        // strategy's org field as null.
        orgDyList.forEach(org -> orgIds.add(org.getLong("id")));
        return enableOrgStrategyByOrgTwice(orgIds);
    }

    /**
     * 禁用组织的策略
     */
    public static HRMServiceResult disableStrategyByOrg(List<Long> orgIds) {
        // Disabling creates nothing, so orgs without a strategy add nothing to the count.
        return countResult(setStrategyEnable(EMP_STRATEGY, orgIds, false, false)
                + setStrategyEnable(ORG_STRATEGY, orgIds, false, false));
    }

    /**
     * 删除组织的策略
     */
    public static HRMServiceResult deleteStrategyByOrg(List<Long> orgIds) {
        // One filter array serves both deletes. The result carries the two delete results added
        // together.
        QFilter[] filters = {new QFilter("org", "in", orgIds)};
        return countResult(new HRBaseServiceHelper(EMP_STRATEGY).deleteByFilter(filters)
                + new HRBaseServiceHelper(ORG_STRATEGY).deleteByFilter(filters));
    }

    /**
     * 管人策略中组织在业务领域关系下的HR业务单元（orgId、bussinessFieldRelId、businessTypeId、hrBuId），没有时为空
     */
    public static Map<String, Object> getHrbuFromManageEmpStrategy(Long orgId, Long bussinessFieldRelId) {
        // Only an enabled strategy whose entries include this business field relation matches;
        // otherwise the map is empty.
        return getHrbu(EMP_STRATEGY, orgId, bussinessFieldRelId);
    }

    /**
     * 管组织策略中组织在业务领域关系下的HR业务单元，同上
     */
    public static Map<String, Object> getHRBUFromManageOrgStrategy(Long orgId, Long bussinessFieldRelId) {
        return getHrbu(ORG_STRATEGY, orgId, bussinessFieldRelId);
    }

    /**
     * 设置组织（或项目团队）策略的启用状态，createMissing 时为没有策略的新建策略
     *
     * @return 保存的策略数
     */
    public static int setStrategyEnable(String entityNumber, List<Long> orgIds, boolean enable, boolean createMissing) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        // The map holds at most one strategy per org; see queryStrategies.
        Map<Long, DynamicObject> strategies = queryStrategies(helper, orgIds);
        if (createMissing) {
            for (Long orgId : orgIds) {
                // computeIfAbsent adds a new, unsaved strategy only for orgs that were not found.
                // An id listed twice still yields one strategy.
                strategies.computeIfAbsent(orgId, id -> {
                    DynamicObject strategy = helper.generateEmptyDynamicObject();
                    strategy.set("org", id);
                    return strategy;
                });
            }
        }
        // Enable is stored as the string "1" or "0", and getHrbu filters on "1".
        strategies.values().forEach(strategy -> strategy.set("enable", enable ? "1" : "0"));
        // Existing and newly created strategies are saved in one call.
        helper.save(strategies.values().toArray(new DynamicObject[0]));
        return strategies.size();
    }

    /**
     * 替换策略的分录：params 中带 entryKey 的map（orgId，entryKey 下为分录列表：bussinessFieldRelId、
     * businessTypeId、businessObjectId、hrBuId）替换该组织策略的全部分录
     *
     * @return 没有策略的组织
     */
    @SuppressWarnings("unchecked")
    public static List<Long> modifyStrategies(String entityNumber, String entryKey, List<Map<String, Object>> params) {
        Map<Long, List<Map<String, Object>>> entriesByOrg = new LinkedHashMap<>();
        for (Map<String, Object> param : params) {
            // Maps without entryKey are skipped. A batch that carries only empStrategy therefore
            // leaves the org strategies untouched. If the same orgId appears twice, the later
            // entry list replaces the earlier one.
            if (param.get(entryKey) != null) {
                entriesByOrg.put(toLong(param.get("orgId")), (List<Map<String, Object>>) param.get(entryKey));
            }
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        // Only orgs that have entries to write are queried.
        Map<Long, DynamicObject> strategies = queryStrategies(helper, entriesByOrg.keySet());
        List<Long> missingOrgIds = new ArrayList<>();
        entriesByOrg.forEach((orgId, entries) -> {
            DynamicObject strategy = strategies.get(orgId);
            // An org without a strategy is recorded and skipped; no strategy is created for it
            // here.
            if (strategy == null) {
                missingOrgIds.add(orgId);
                return;
            }
            DynamicObjectCollection entryRows = strategy.getDynamicObjectCollection("entryentity");
            // Clearing first makes the given list the strategy's complete set of entries, so an
            // empty list removes all of them.
            entryRows.clear();
            for (Map<String, Object> entry : entries) {
                DynamicObject entryRow = entryRows.addNew();
                for (String[] field : ENTRY_FIELDS) {
                    // Each entry field goes through toLong, so a missing key stores null.
                    entryRow.set(field[0], toLong(entry.get(field[1])));
                }
            }
        });
        // All found strategies are saved even when some orgs are missing.
        // ProjStrategyServiceHelper then throws, so the caller's transaction rolls back.
        helper.save(strategies.values().toArray(new DynamicObject[0]));
        return missingOrgIds;
    }

    private static Map<Long, DynamicObject> queryStrategies(HRBaseServiceHelper helper, Collection<Long> orgIds) {
        Map<Long, DynamicObject> strategies = new LinkedHashMap<>();
        // entryentity is selected because modifyStrategies clears and rewrites those rows on the
        // queried objects before saving them.
        for (DynamicObject strategy : helper.query("id,org,enable,entryentity", new QFilter[]{new QFilter("org", "in", orgIds)})) {
            // When an org has several strategy rows, the last one read replaces the others in the
            // map.
            strategies.put(strategy.getLong("org"), strategy);
        }
        return strategies;
    }

    private static Map<String, Object> getHrbu(String entityNumber, Long orgId, Long bussinessFieldRelId) {
        QFilter filter = new QFilter("org", "=", orgId).and("enable", "=", "1")
                .and("entryentity.bussinessfieldrel", "=", bussinessFieldRelId);
        // The aliases give exactly the keys that are copied into the result map below.
        DynamicObject row = new HRBaseServiceHelper(entityNumber).queryOriginalOne("org orgId,"
                + "entryentity.bussinessfieldrel bussinessFieldRelId,entryentity.businesstype businessTypeId,entryentity.hrbu hrBuId", filter);
        // When no row matches, an empty map is returned, never null.
        Map<String, Object> hrbu = new HashMap<>(4);
        if (row != null) {
            for (String key : new String[]{"orgId", "bussinessFieldRelId", "businessTypeId", "hrBuId"}) {
                hrbu.put(key, row.get(key));
            }
        }
        return hrbu;
    }

    private static HRMServiceResult countResult(int count) {
        HRMServiceResult result = StrategyApiServiceHelper.resultSuccess();
        // The count is returned as the result's data, next to the success status.
        result.setReturnData(count);
        return result;
    }

    private static Long toLong(Object value) {
        // Parsing goes through toString, so a Long, an Integer or a numeric String are all
        // accepted. A non-numeric string throws NumberFormatException.
        return value == null ? null : Long.valueOf(value.toString());
    }
}
