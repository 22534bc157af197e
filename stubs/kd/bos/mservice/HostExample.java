// Stand-in for the host platform's part in calling a service, as a command line:
//   HostExample <ServiceName> <method> [JSON argument ...]
// It loads the entity store (setting kd.data), converts each JSON argument to the parameter's declared
// type (an object with a "$entity" key becomes a data object of that entity), calls through the
// dispatcher and prints the result as JSON (a data object as the map of its values).
package kd.bos.mservice;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hrcs.mservice.ServiceFactory;

public class HostExample {

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: HostExample <ServiceName> <method> [JSON argument ...]");
            System.exit(2);
        }
        EntityStore.get();
        Object[] jsonArgs = new Object[args.length - 2];
        for (int i = 2; i < args.length; i++) {
            jsonArgs[i - 2] = parse(args[i]);
        }
        Method method = DispatchServiceHelper.find(ServiceFactory.getService(args[0]).getClass(), args[1], jsonArgs);
        Type[] types = method.getGenericParameterTypes();
        Object[] params = new Object[jsonArgs.length];
        for (int i = 0; i < params.length; i++) {
            params[i] = convert(jsonArgs[i], types[i]);
        }
        Object result = DispatchServiceHelper.invokeBizService("hrmp", "hrcs", args[0], args[1], params);
        System.out.println(JSON.toJSONString(plain(result), SerializerFeature.PrettyFormat,
                SerializerFeature.WriteDateUseDateFormat));
    }

    private static Object parse(String text) {
        try {
            return JSON.parse(text);
        } catch (RuntimeException e) {
            return text;
        }
    }

    private static Object convert(Object value, Type type) {
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        Type[] typeArgs = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
        if (value == null) {
            return null;
        }
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("$entity")
                && (raw == DynamicObject.class || raw == Object.class)) {
            return EntityStore.fromJson((JSONObject) value, null);
        }
        if (raw == DynamicObject.class) {
            return EntityStore.fromJson((JSONObject) value, new DynamicObjectType("object"));
        }
        if (raw.isArray() && value instanceof JSONArray) {
            JSONArray items = (JSONArray) value;
            Object array = Array.newInstance(raw.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, convert(items.get(i), raw.getComponentType()));
            }
            return array;
        }
        if ((Collection.class.isAssignableFrom(raw) || raw == Object.class) && value instanceof JSONArray) {
            Collection<Object> items = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
            for (Object item : (JSONArray) value) {
                items.add(convert(item, typeArgs.length > 0 ? typeArgs[0] : Object.class));
            }
            return items;
        }
        if ((Map.class.isAssignableFrom(raw) || raw == Object.class) && value instanceof JSONObject) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((JSONObject) value).forEach((key, item) -> map.put(
                    typeArgs.length > 0 ? JSON.parseObject(JSON.toJSONString(key), typeArgs[0]) : key,
                    convert(item, typeArgs.length > 1 ? typeArgs[1] : Object.class)));
            return map;
        }
        return raw == Object.class ? value : JSON.parseObject(JSON.toJSONString(value), type);
    }

    /** A value as plain maps and lists: a data object as the map of its values. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return plain(((DynamicObject) value).getValues());
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(key, plain(item)));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(item -> list.add(plain(item)));
            return list;
        }
        if (value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Object[]) value) {
                list.add(plain(item));
            }
            return list;
        }
        return value;
    }
}
