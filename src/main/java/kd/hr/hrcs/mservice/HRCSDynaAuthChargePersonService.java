/*
 * Parses dynamic-authorization input for the charge-person rule, answering two questions.
 * parseAuthObjectByBizEvent turns a business event's JSON source into a map with a fixed "type"
 * and a list of object ids. parseRuleItemValue checks whether the employee has a currently
 * effective record in haos_chargeperson. It wraps that boolean in a one-element list, so callers
 * always get exactly one value.
 */
package kd.hr.hrcs.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.service.perm.dyna.IDynaAuthObjectParser;
import kd.hr.hbp.business.service.perm.dyna.IDynaRuleItemValueParser;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.mservice.api.IHRCSDynaAuthChargePersonService;

/**
 * 负责人动态授权解析
 *
 */
public class HRCSDynaAuthChargePersonService implements IHRCSDynaAuthChargePersonService, IDynaAuthObjectParser, IDynaRuleItemValueParser {
	
	private static final Log LOGGER = LogFactory.getLog(HRCSDynaAuthChargePersonService.class);

	@Override
	public Map<String, Object> parseAuthObjectByBizEvent(KDBizEvent bizEvent) {
		// source 格式：[{"data":[id1,id2]}]
		Map<String, Object> result = new HashMap<>(2);
		// Every return path puts "type" first and then "objectIdList", so callers can rely on both
		// keys being present.
		result.put("type", "3");

		String source = bizEvent.getSource();

		// A null or empty source yields an empty id list rather than an error.
		if (source == null || source.isEmpty()) {
            result.put("objectIdList", Collections.emptyList());
            return result;
        }

		JSONArray sourceArray = JSON.parseArray(source);
        if (sourceArray == null || sourceArray.isEmpty()) {
            result.put("objectIdList", Collections.emptyList());
            return result;
        }

		// Only the first array element is read, so [{"data":[5,7]},{"data":[9]}] yields [5, 7].
		JSONObject firstItem = sourceArray.getJSONObject(0);
        JSONArray dataArray = firstItem.getJSONArray("data");
        if (dataArray == null || dataArray.isEmpty()) {
            result.put("objectIdList", Collections.emptyList());
            return result;
        }

        // Each entry is cast to Number, so a string or object entry throws ClassCastException and
        // a null entry throws NullPointerException.
        List<Long> objectIdList = dataArray.stream()
            .map(item -> ((Number) item).longValue())
            .collect(Collectors.toList());
        result.put("objectIdList", objectIdList);

		return result;
	}

	@Override
	public List<Object> parseRuleItemValue(Long dynaRuleItemId, Long employeeId, Long assignmentId, Long userId, Map<String, Object> customParam) {

		// A null employee id yields [false] without querying, which keeps the one-element
		// contract.
		if (employeeId == null) {
			// 如果雇员id为空，返回false，代表没有权限
			LOGGER.warn("parseRuleItemValue: employeeId is null, dynaRuleItemId:{}", dynaRuleItemId);
			return Collections.singletonList(false);
		}

		// 查询当前有效的负责人数据
		Date today = HRDateTimeUtils.curDate();

		// 员工过滤
		QFilter empFilter = new QFilter("empposorgrel.employee.id", "=", employeeId);
		// Both date bounds are inclusive, so a record whose effdt and leffdt both equal today
		// still counts as effective.
		QFilter effdtFilter = new QFilter("effdt", "<=", today);
		QFilter leffdtFilter = new QFilter("leffdt", ">=", today);
		// 数据状态
		QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
		// All four filters are combined, so only one row matching employee, date window and
		// datastatus "1" is needed.
		return Collections.singletonList(QueryServiceHelper.exists("haos_chargeperson", new QFilter[] {empFilter, effdtFilter, leffdtFilter, dataStatusFilter}));
	}

}
