/*
 * The strategy API on top of StrategyServiceHelper: service results, bulk changes of admin-org
 * strategies, and which HRBU is in charge of an org (or project team) for a business type and
 * business object, read from the manage-employee strategy. Reads only, so safe on pool threads.
 */
package kd.hr.hrcs.bussiness.strategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hrcs.bussiness.service.StrategyServiceHelper;

/**
 * HR业务单元策略接口服务
 */
public class StrategyApiServiceHelper {

    private StrategyApiServiceHelper() {
    }

    /**
     * 新的成功结果
     */
    public static HRMServiceResult resultSuccess() {
        // Each call returns a new result, so callers may change it without affecting other
        // results.
        HRMServiceResult result = new HRMServiceResult();
        result.setSuccess(true);
        result.setMessage("success");
        return result;
    }

    /**
     * 批量修改组织策略：每个map为 orgId 及可选的 empStrategy（管人策略分录）、orgStrategy（管组织策略分录）；
     * 没有策略的组织不修改，结果失败并返回这些组织
     */
    public static HRMServiceResult batchModifyStrategyByOrg(List<Map<String, Object>> params) {
        // The manage-employee strategies are modified first, then the manage-org ones. The ids
        // returned by both calls are concatenated, so an id returned by both appears twice.
        List<Long> missingOrgIds = new ArrayList<>(StrategyServiceHelper.modifyStrategies(StrategyServiceHelper.EMP_STRATEGY, "empStrategy", params));
        missingOrgIds.addAll(StrategyServiceHelper.modifyStrategies(StrategyServiceHelper.ORG_STRATEGY, "orgStrategy", params));
        HRMServiceResult result = resultSuccess();
        // Both modifications have already run by this point. Any returned org id only turns the
        // result into a failure that carries those ids.
        if (!missingOrgIds.isEmpty()) {
            result.setSuccess(false);
            result.setMessage("no strategy of org " + missingOrgIds);
            result.setReturnData(missingOrgIds);
        }
        return result;
    }

    /**
     * 按组织及业务类型取HR业务单元（orgId、businessTypeId、hrBuId）
     */
    public static List<Map<String, Long>> getHrBuByBusinessType(Map<Long, Set<Long>> orgId2BusinessType, Long businessObjectId) {
        // Without an entity number, the manage-employee strategy is used.
        return getHrBuByBusinessType(StrategyServiceHelper.EMP_STRATEGY, orgId2BusinessType, businessObjectId);
    }

    /**
     * 按组织（或项目团队）及业务类型从指定策略取HR业务单元
     */
    public static List<Map<String, Long>> getHrBuByBusinessType(String entityNumber, Map<Long, Set<Long>> orgId2BusinessType, Long businessObjectId) {
        List<Map<String, Long>> result = new ArrayList<>();
        // This condition is added to the enable, org and business-type filters, so only entry rows
        // for this business object are returned.
        QFilter objectFilter = new QFilter("entryentity.businessobject", "=", businessObjectId);
        for (DynamicObject row : queryStrategyEntries(entityNumber, "org", orgId2BusinessType, objectFilter)) {
            Map<String, Long> hrBu = new HashMap<>(3);
            // Each entry row that passes becomes one map, so an org with several matching entries
            // yields several maps.
            hrBu.put("orgId", row.getLong("org"));
            hrBu.put("businessTypeId", row.getLong("entryentity.businesstype"));
            hrBu.put("hrBuId", row.getLong("entryentity.hrbu"));
            result.add(hrBu);
        }
        return result;
    }

    /**
     * 给出的HR业务单元与业务类型中，在启用的组织策略里有的
     */
    public static Map<Long, Set<Long>> judgeStrategyExist4HrBu(Map<Long, Set<Long>> hrBuAndBusinessTypes) {
        Map<Long, Set<Long>> result = new LinkedHashMap<>();
        for (String entityNumber : new String[]{StrategyServiceHelper.EMP_STRATEGY, StrategyServiceHelper.ORG_STRATEGY}) {
            // The key is the entry's HRBU, and no extra filter is passed.
            for (DynamicObject row : queryStrategyEntries(entityNumber, "entryentity.hrbu", hrBuAndBusinessTypes, null)) {
                // Rows from both strategies are merged under their HRBU, and the set drops
                // repeated business types.
                result.computeIfAbsent(row.getLong("entryentity.hrbu"), hrBuId -> new LinkedHashSet<>())
                        .add(row.getLong("entryentity.businesstype"));
            }
        }
        return result;
    }

    /** 启用策略的分录行中，keyField 的值及业务类型为 keyToTypes 中一对的（org、entryentity.businesstype、entryentity.hrbu） */
    private static List<DynamicObject> queryStrategyEntries(String entityNumber, String keyField,
            Map<Long, Set<Long>> keyToTypes, QFilter filter) {
        Set<Long> businessTypes = new HashSet<>();
        keyToTypes.values().forEach(businessTypes::addAll);
        QFilter[] filters = {new QFilter("enable", "=", "1"), new QFilter(keyField, "in", keyToTypes.keySet()),
                new QFilter("entryentity.businesstype", "in", businessTypes), filter};
        List<DynamicObject> rows = new ArrayList<>();
        // Each row returned is one entry row of an enabled strategy.
        for (DynamicObject row : new HRBaseServiceHelper(entityNumber)
                .queryOriginalArray("org,entryentity.businesstype,entryentity.hrbu", filters)) {
            // The key read here passed the "in" filter on keyToTypes' keys, so the key is one of
            // keyToTypes' keys and the lookup finds its set of business types.
            if (keyToTypes.get(row.getLong(keyField)).contains(row.getLong("entryentity.businesstype"))) {
                rows.add(row);
            }
        }
        return rows;
    }
}
