/*
 * The business function an entity's data permission is checked against, read from the entity's
 * control scheme (hrcs_entityctrl.bucafunc).
 */
package kd.hr.hrcs.bussiness.service.perm.check.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 维度服务
 */
public class DimServiceWithCache {

    private DimServiceWithCache() {
    }

    /**
     * 获取应用实体校验的业务职能id
     *
     * @param appId        应用id
     * @param entityNumber 实体编码
     * @return 业务职能id，实体未配置管控方案时为null
     */
    public static Long getCheckFuncIdWithCache(String appId, String entityNumber) {
        DynamicObject entityCtrl = new HRBaseServiceHelper("hrcs_entityctrl").queryOriginalOne("bucafunc",
                new QFilter[]{new QFilter("entitytype", "=", entityNumber)});
        return entityCtrl == null || entityCtrl.get("bucafunc") == null ? null : entityCtrl.getLong("bucafunc");
    }
}
