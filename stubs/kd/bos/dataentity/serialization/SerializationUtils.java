// Stand-in for the host platform's JSON serialization (data objects written as maps of their values).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import kd.bos.mservice.HostExample;

public class SerializationUtils {

    /** The value as JSON; null stays null. */
    public static String toJsonString(Object value) {
        if (value == null) {
            return null;
        }
        return JSON.toJSONString(HostExample.plain(value));
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
