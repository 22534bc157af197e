/*
 * Looks up the permission dimensions (hrcs_dimension).
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 维度服务
 */
public class DimService {

    private DimService() {
    }

    /**
     * 根据维度编码获取维度id
     *
     * @param dimNumber 维度编码
     * @return 维度id，不存在时为null
     */
    public static Long getDimIdByNumber(String dimNumber) {
        DynamicObject dim = new HRBaseServiceHelper("hrcs_dimension").queryOriginalOne("id", new QFilter("number", "=", dimNumber));
        return dim == null ? null : dim.getLong("id");
    }
}
