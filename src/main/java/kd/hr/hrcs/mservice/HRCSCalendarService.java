/*
 * Serves calendar lookups for a working plan by delegating to WorkingPlanServiceHelper, and lists
 * the entries of hrcs_serviceregister.
 */
package kd.hr.hrcs.mservice;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.calendar.WorkingPlanServiceHelper;
import kd.hr.hrcs.mservice.api.IHRCSCalendarService;

public class HRCSCalendarService implements IHRCSCalendarService {

    @Override
    public Map<String, Object> getCalendarData(Long wpId, Date rangeStart, Date rangeEnd) {
        return WorkingPlanServiceHelper.getCalendarData(wpId, rangeStart, rangeEnd);
    }

    @Override
    public DynamicObject[] getService() {
        HRBaseServiceHelper serviceHelper=  new HRBaseServiceHelper("hrcs_serviceregister");
        // An empty filter array applies no condition, so every registered service is returned with
        // only the listed fields loaded.
        return serviceHelper.query("id,number,name,cloud,app,service,method,param",new QFilter[]{});
    }

    @Override
    public Map<String, List<Map<String, String>>> test(Date rangeStart,Date rangeEnd,Map<String, Object> paramMap) {
        // Returns an empty map whatever the arguments.
        return new HashMap<>(0);
    }

    @Override
    public Map<String, String> getCalendarDataWithDay(Long wpId, Date rangeStart, Date rangeEnd) {
        return WorkingPlanServiceHelper.getCalendarDataWithDay(wpId, rangeStart, rangeEnd);
    }

}
