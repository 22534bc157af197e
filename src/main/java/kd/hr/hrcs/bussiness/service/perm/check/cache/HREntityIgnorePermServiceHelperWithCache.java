/*
 * Whether an entity is left out of data rules or field permission (hrcs_entityignoreperm).
 */
package kd.hr.hrcs.bussiness.service.perm.check.cache;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 实体忽略权限服务
 */
public class HREntityIgnorePermServiceHelperWithCache {

    private HREntityIgnorePermServiceHelperWithCache() {
    }

    /**
     * 实体是否忽略数据规则
     *
     * @param entityNumber 实体编码
     * @return 是否忽略
     */
    public static boolean isIgnoreEntityDataRuleWithCache(String entityNumber) {
        return isIgnored(entityNumber, "ignoredatarule");
    }

    /**
     * 实体是否忽略字段权限
     *
     * @param entityNumber 实体编码
     * @return 是否忽略
     */
    public static boolean isIgnoreEntityFieldPermWithCache(String entityNumber) {
        return isIgnored(entityNumber, "ignorefieldperm");
    }

    private static boolean isIgnored(String entityNumber, String ignoreField) {
        return new HRBaseServiceHelper("hrcs_entityignoreperm").isExists(new QFilter[]{
                new QFilter("entitytype", "=", entityNumber), new QFilter(ignoreField, "=", true)});
    }
}
