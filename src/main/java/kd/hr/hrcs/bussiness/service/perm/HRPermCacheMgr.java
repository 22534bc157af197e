/*
 * The permission cache: string values by cache type and key. Types of the permission management
 * area start with "permmanage_"; every other type belongs to the data-permission area. Each area is
 * cleared as a whole.
 */
package kd.hr.hrcs.bussiness.service.perm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 权限缓存管理
 */
public class HRPermCacheMgr {

    private static final String MANAGE_TYPE_PREFIX = "permmanage_";
    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>(16);

    private HRPermCacheMgr() {
    }

    /**
     * 无控制方案实体的缓存类型
     *
     * @return 缓存类型
     */
    public static String getType4NoCtrlPermEntitys() {
        return MANAGE_TYPE_PREFIX + "noctrlpermentitys";
    }

    /**
     * 写入缓存
     *
     * @param type  缓存类型
     * @param key   缓存键
     * @param value 缓存值
     */
    public static void putCache(String type, String key, String value) {
        CACHE.computeIfAbsent(type, t -> new ConcurrentHashMap<>(16)).put(key, value);
    }

    /**
     * 读取缓存
     *
     * @param type 缓存类型
     * @param key  缓存键
     * @return 缓存值，未缓存时为null
     */
    public static String getCache(String type, String key) {
        Map<String, String> values = CACHE.get(type);
        return values == null ? null : values.get(key);
    }

    /**
     * 清除数据权限缓存
     */
    public static void clearAllCache() {
        CACHE.keySet().removeIf(type -> !type.startsWith(MANAGE_TYPE_PREFIX));
    }

    /**
     * 清除权限管理缓存
     */
    public static void clearAllManageCache() {
        CACHE.keySet().removeIf(type -> type.startsWith(MANAGE_TYPE_PREFIX));
    }
}
