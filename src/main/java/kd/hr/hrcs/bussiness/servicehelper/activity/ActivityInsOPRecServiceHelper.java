/*
 * Keeps the operation records of activity instances (hrcs_activityinsoprec): one row per operation
 * carried out on an instance, with its type, operator, audit message and time.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 活动实例操作记录数据服务
 */
public class ActivityInsOPRecServiceHelper {

    /**
     * Entity name shared by every query here and by the save in saveOPRec.
     */
    private static final String ENTITY = "hrcs_activityinsoprec";

    private ActivityInsOPRecServiceHelper() {
    }

    /**
     * 根据活动实例id获取操作记录，按操作先后排序
     */
    public static DynamicObjectCollection getActivityInsOPRecByInsId(Long actInsId) {
        // Selects id and createtime with the other columns, so getActivityInsOPRecIdsByInsId can
        // read id from these rows; a top of -1 asks for every record of the instance.
        return getActivityInsOPRecColl("id,activityins,optype,operator,auditmessage,createtime",
                new QFilter("activityins", "=", actInsId), "id", -1);
    }

    /**
     * 根据过滤条件获取操作记录
     *
     * @param top 最多条数，不大于0时不限
     */
    public static DynamicObjectCollection getActivityInsOPRecColl(String selectProperties, QFilter filters,
            String orderBy, int top) {
        // Returns plain query rows, whereas getActivityInsOPRecArr loads full objects through
        // BusinessDataServiceHelper; both wrap the single filter in the array the service expects.
        return QueryServiceHelper.query(ENTITY, selectProperties, new QFilter[]{filters}, orderBy, top);
    }

    /**
     * 根据过滤条件获取操作记录对象
     *
     * @param top 最多条数，不大于0时不限
     */
    public static DynamicObject[] getActivityInsOPRecArr(String selectProperties, QFilter filters, String orderBy,
            int top) {
        // The start index 0 makes the page begin at the first matching record, so top alone limits
        // the count.
        return BusinessDataServiceHelper.load(ENTITY, selectProperties, new QFilter[]{filters}, orderBy, 0, top);
    }

    /**
     * 根据活动实例id获取操作记录id
     */
    public static List<Long> getActivityInsOPRecIdsByInsId(Long actInsId) {
        // Reuses the query ordered by id, so the ids come back in that same order.
        return getActivityInsOPRecByInsId(actInsId).stream().map(rec -> rec.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 记录一次对活动实例的操作
     */
    static void saveOPRec(Long actInsId, String opType, Long operatorId, String auditMessage) {
        // Package-private: ActivityInsServiceHelper.operate calls it only after the instance
        // itself has been updated, so a refused operation leaves no record.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        DynamicObject rec = helper.generateEmptyDynamicObject();
        rec.set("activityins", actInsId);
        rec.set("optype", opType);
        rec.set("operator", operatorId);
        rec.set("auditmessage", auditMessage);
        // createtime is stamped here, at save time, not taken from the caller.
        rec.set("createtime", new Date());
        helper.saveOne(rec);
    }
}
