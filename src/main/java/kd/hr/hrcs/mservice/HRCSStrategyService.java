/*
 * Exposes the HR strategy service operations by delegating to StrategyServiceHelper and
 * StrategyApiServiceHelper. Enable, disable, delete and lookup calls pass straight through. The
 * ForExt variants first compute the helper result, then offer it to every registered
 * IStrategyExtPlugin through an HRPluginProxy and keep the last plugin's result when it is
 * non-null. The business-type lookup splits large org maps into batches of 1000 keys that run on
 * a shared five-thread pool. Each task restores the caller's RequestContext before querying, and
 * futureGet waits for each batch.
 */
package kd.hr.hrcs.mservice;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hrcs.bussiness.service.StrategyServiceHelper;
import kd.hr.hrcs.bussiness.strategy.StrategyApiServiceHelper;
import kd.hr.hrcs.mservice.api.IHRCSStrategyService;
import kd.sdk.hr.hbp.business.extpoint.strategy.BusinessTypeEventArgs;
import kd.sdk.hr.hbp.business.extpoint.strategy.HRBUStrategyEventArgs;
import kd.sdk.hr.hbp.business.extpoint.strategy.IStrategyExtPlugin;

public class HRCSStrategyService implements IHRCSStrategyService {
	private static final Log LOG = LogFactory.getLog(HRCSStrategyService.class);
	/**
	 * Shared by all instances, so at most five batch queries from getHrBuByBusinessType run at
	 * once, however many batches the parallel stream submits.
	 */
	private static ExecutorService executorService = ThreadPools.newExecutorService("HRCSStrategyService.threadpool", 5);
	@Override
	public HRMServiceResult enableStrategy(List<Long> orgIds) {
		return StrategyServiceHelper.enableOrgStrategyByOrgTwice(orgIds);
	}

	@Override
	public HRMServiceResult disableStrategy(List<Long> orgIdList) {
		return StrategyServiceHelper.disableStrategyByOrg(orgIdList);
	}

	@Override
	public HRMServiceResult deleteStrategy(List<Long> orgIds) {
		return StrategyServiceHelper.deleteStrategyByOrg(orgIds);
	}

	@Override
	public Map<String, Object> getHrbuFromManageEmpStrategy(Long orgId, Long personId, Long bussinessFieldRelId,
			Long perGroupId) {
		return StrategyServiceHelper.getHrbuFromManageEmpStrategy(orgId, bussinessFieldRelId);
	}
	@Override
	public Map<String, Object> getHRBUFromManageEmpStrategyForExt(Long orgId, Long bussinessFieldRelId, Map<String,Object> extParams) {
		Map<String, Object> resultTemp =  StrategyServiceHelper.getHrbuFromManageEmpStrategy(orgId, bussinessFieldRelId);
		HRPluginProxy<IStrategyExtPlugin> pluginProxy = new HRPluginProxy<IStrategyExtPlugin>(null,
			IStrategyExtPlugin.class, "kd.sdk.hr.hbp.business.extpoint.strategy.IStrategyExtPlugin", null);
		// One eventArgs instance is seeded with the inputs and the helper's result, then reused by
		// every plugin invocation below, so each plugin sees whatever result an earlier one set.
		HRBUStrategyEventArgs eventArgs = new HRBUStrategyEventArgs();
		eventArgs.setOrgId(orgId);
		eventArgs.setBusinessFieldRelId(bussinessFieldRelId);
		eventArgs.setExtParams(extParams);
		eventArgs.setResult(resultTemp);
		List<Map<String, Object>> pluginResults = pluginProxy
				.callReplace(plugin -> {
						plugin.onGetHRBUFromManageEmpStrategyForExt(eventArgs);
						return eventArgs.getResult();
				});
		// callReplace yields one result per plugin and the last entry wins if it is non-null; with
		// a null or empty list, or a null last entry, the unmodified helper result is returned.
		if(pluginResults!=null&&pluginResults.size()>0&&pluginResults.get(pluginResults.size()-1)!=null){
			return pluginResults.get(pluginResults.size()-1);
		}
		return resultTemp;
	}

	@Override
	public Map<String, Object> getHRBUFromManageOrgStrategy(Long orgId, Long bussinessFieldRelId) {
		return StrategyServiceHelper.getHRBUFromManageOrgStrategy(orgId,bussinessFieldRelId);
	}
	@Override
	public Map<String, Object> getHRBUFromManageOrgStrategyForExt(Long orgId, Long bussinessFieldRelId, Map<String,Object> extParams) {
		// Same extension flow as getHRBUFromManageEmpStrategyForExt, but seeded from the
		// manage-org strategy and raising onGetHRBUFromManageOrgStrategyForExt.
		Map<String, Object> resultTemp =  StrategyServiceHelper.getHRBUFromManageOrgStrategy(orgId,bussinessFieldRelId);
		HRPluginProxy<IStrategyExtPlugin> pluginProxy = new HRPluginProxy<IStrategyExtPlugin>(null,
				IStrategyExtPlugin.class, "kd.sdk.hr.hbp.business.extpoint.strategy.IStrategyExtPlugin", null);
		HRBUStrategyEventArgs eventArgs = new HRBUStrategyEventArgs();
		eventArgs.setOrgId(orgId);
		eventArgs.setBusinessFieldRelId(bussinessFieldRelId);
		eventArgs.setExtParams(extParams);
		eventArgs.setResult(resultTemp);
		List<Map<String, Object>> pluginResults = pluginProxy
				.callReplace(plugin -> {
					plugin.onGetHRBUFromManageOrgStrategyForExt(eventArgs);
					return eventArgs.getResult();
				});
		if(pluginResults!=null&&pluginResults.size()>0&&pluginResults.get(pluginResults.size()-1)!=null){
			return pluginResults.get(pluginResults.size()-1);
		}
		return resultTemp;
	}

	@Override
	public HRMServiceResult addStrategyByNewOrg(List<DynamicObject> orgDyList) {
		return StrategyServiceHelper.enableOrgStrategyByOrg(orgDyList);
	}

	@Override
	public HRMServiceResult batchModifyStrategyByOrg(List<Map<String, Object>> params){
		return StrategyApiServiceHelper.batchModifyStrategyByOrg(params);
	}

	@Override
	public List<Map<String, Long>> getHrBuByBusinessType(Map<Long, Set<Long>> orgId2BusinessType, Long businessObjectId) {
		// 组织数量超过分批大小时，按批并行查询
		int batchSize = 1000;
		// Only more than 1000 orgs triggers batching, and exactly 1000 takes the single call; 2500
		// orgs split into batches of 1000, 1000 and 500.
		if(orgId2BusinessType.size() > batchSize){
			// Batches append concurrently, so the list is synchronized, and its order follows
			// batch completion, not input order.
			List<Map<String, Long>> result = Collections.synchronizedList(Lists.newArrayListWithExpectedSize(orgId2BusinessType.size()));
			List<List<Long>> partitionList = Lists.partition(new ArrayList<>(orgId2BusinessType.keySet()), batchSize);
			// Captured on the calling thread so that each pool task can copy it in before
			// querying.
			RequestContext requestContext = RequestContext.get();
			// Each stream element submits a task and blocks in futureGet until that task ends, so
			// the parallel stream is what overlaps batches, and forEach returns only after every
			// batch has finished; a failed batch throws out of it.
			partitionList.parallelStream().forEach(orgIdBatch -> futureGet(executorService.submit(() -> {
				RequestContext.copyAndSet(requestContext);
				// Rebuilds a sub-map for this batch's keys; the keys come from a key set, so the
				// merge function never fires.
				result.addAll(StrategyApiServiceHelper.getHrBuByBusinessType(
					orgIdBatch.stream().collect(Collectors.toMap(Function.identity(), orgId2BusinessType::get, (oldValue, newValue) -> newValue)),
					businessObjectId));
			})));
			return result;
		}else {
			return StrategyApiServiceHelper.getHrBuByBusinessType(orgId2BusinessType, businessObjectId);
		}
	}

	@Override
	public List<Map<String, Long>> getHRBUByBusinessTypeForExt(Map<Long, Set<Long>> orgId2BusinessType, Long businessObjectId, Map<String,Object> extParams) {
		// Uses the batched lookup above, then lets plugins replace the whole list; the last plugin
		// result wins if it is non-null, otherwise the lookup result is returned.
		List<Map<String, Long>> resultTemp =  getHrBuByBusinessType(orgId2BusinessType,businessObjectId);
		HRPluginProxy<IStrategyExtPlugin> pluginProxy = new HRPluginProxy<IStrategyExtPlugin>(null,
				IStrategyExtPlugin.class, "kd.sdk.hr.hbp.business.extpoint.strategy.IStrategyExtPlugin", null);
		BusinessTypeEventArgs eventArgs = new BusinessTypeEventArgs();
		eventArgs.setResult(resultTemp);
		eventArgs.setExtParams(extParams);
		List<List<Map<String, Long>>> pluginResults = pluginProxy
				.callReplace(plugin -> {
					plugin.onGetHRBUByBusinessTypeForExt(eventArgs);
					return eventArgs.getResult();
				});
		if(pluginResults!=null&&pluginResults.size()>0&&pluginResults.get(pluginResults.size()-1)!=null){
			return pluginResults.get(pluginResults.size()-1);
		}
		return resultTemp;
	}

	@Override
	public Map<Long, Set<Long>> judgeStrategyExist4HrBu(Map<Long, Set<Long>> hrBuAndBusinessTypes) {
		return StrategyApiServiceHelper.judgeStrategyExist4HrBu(hrBuAndBusinessTypes);
	}

	@Deprecated
	@Override
	public HRMServiceResult synStrategyAfterOrgChangedPassCompany(List<Map<Long, DynamicObject>> list) {
		return null;
	}

	@Deprecated
	@Override
	public HRMServiceResult handleAdminOrgStrategyEntry(Long orgteamId, Long parentOrgteamId) {
		return null;
	}

	/**
	 * Waits for one task; an interrupt or task exception is logged and thrown on, so the caller
	 * gets no partial result, and an interrupt keeps the thread's interrupt status.
	 */
	private <T> void futureGet(Future<T> future) {
		try {
			future.get();
		} catch (InterruptedException | ExecutionException exception) {
			LOG.warn("HRCSStrategyService--futureGet() error:", exception);
			if (exception instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			throw new KDBizException(exception.getMessage());
		}
	}

}
