/*
 * Role management lookups: the entities with no control scheme, as kept in the permission cache
 * (a JSON array of entity numbers under the key ALL_NO_CTRL_PERM_ENTITYS).
 */
package kd.hr.hrcs.bussiness.service.perm;

import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;

/**
 * 角色管理服务
 */
public class RoleManageService {

    private RoleManageService() {
    }

    /**
     * 获取缓存中无控制方案的实体
     *
     * @return 实体编码集合（可修改），未缓存时为空集合
     */
    public static Set<String> getNoCtrlPermEntitysFromCache() {
        String json = HRPermCacheMgr.getCache(HRPermCacheMgr.getType4NoCtrlPermEntitys(), "ALL_NO_CTRL_PERM_ENTITYS");
        return json == null ? new HashSet<>(16) : new HashSet<>(JSON.parseArray(json, String.class));
    }
}
