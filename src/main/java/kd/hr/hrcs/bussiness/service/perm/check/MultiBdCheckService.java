/*
 * The multi-select base-data properties of an entity, and those of them that the data rules of a
 * user's roles on the entity are set on.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.MulBasedataProp;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.service.perm.check.helper.UserRoleServiceHelper;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * 多选基础资料校验服务
 */
public class MultiBdCheckService {

    private MultiBdCheckService() {
    }

    /**
     * 获取用户数据规则中设置了的多选基础资料属性
     *
     * @return 多选基础资料属性标识
     */
    public static Set<String> getMulBdPropKeysByHasSetDataRule(long userId, String appId, String entityNum, Map<String, Object> customParam) {
        // Both ends of the window are today, so only relations valid on the current date count.
        Date today = HRDateTimeUtils.curDate();
        Set<String> roleIds = UserRoleServiceHelper.queryUserRoles(userId, appId, entityNum, null, today, today).stream()
                .map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        Set<String> ruleProps = new LinkedHashSet<>(16);
        // Each rule is parsed as FilterCondition JSON, and each filter row keeps only the part of
        // its field name before the first dot. So "dept.name" counts as property "dept".
        PermCheckService.queryDataRules(roleIds, entityNum, null).forEach(rule -> SerializationUtils.fromJsonString(rule, FilterCondition.class)
                .getFilterRow().forEach(filterRow -> ruleProps.add(filterRow.getFieldName().split("\\.")[0])));
        // Rule fields that are not multi-select base-data properties are dropped. The set keeps
        // the order in which the rules and rows were read.
        ruleProps.retainAll(getMulBdPropKeys(entityNum));
        return ruleProps;
    }

    /**
     * 获取实体的多选基础资料属性
     *
     * @param entityNum 实体编码
     * @return 属性标识
     */
    public static Set<String> getMulBdPropKeys(String entityNum) {
        // Properties come from the entity's cached metadata type and are kept by name when they
        // are MulBasedataProp instances. The returned set has no defined order.
        return EntityMetadataCache.getDataEntityType(entityNum).getProperties().stream()
                .filter(prop -> prop instanceof MulBasedataProp).map(prop -> prop.getName()).collect(Collectors.toSet());
    }
}
