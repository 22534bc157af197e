// Stand-in for the host platform's part in calling a service, as a command line:
//   HostExample <ServiceName> <method> [JSON argument ...]
// It loads the entity store (setting kd.data), converts each JSON argument to the parameter's declared
// type (an object with a "$entity" key becomes a data object of that entity, one with a "$class" key an
// object of that class, one with "fieldBeanList" / "fieldName" a transfer row / field; a concrete map or
// collection class is built as declared; a whole number typed no more than Object becomes a Long), takes
// the method of that name whose parameters accept the converted arguments, calls it through the
// dispatcher and prints the result as JSON (a data object as the map of its values, map keys as strings).
package kd.bos.mservice;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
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
import org.apache.commons.lang3.ClassUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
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
        Object[] params = null;
        RuntimeException failure = new IllegalArgumentException("no method " + args[1] + " with " + jsonArgs.length + " arguments");
        for (Method method : ServiceFactory.getService(args[0]).getClass().getMethods()) {
            if (params == null && method.getName().equals(args[1]) && method.getParameterCount() == jsonArgs.length) {
                try {
                    params = arguments(method, jsonArgs);
                } catch (RuntimeException e) {
                    failure = e;
                }
            }
        }
        if (params == null) {
            throw failure;
        }
        Object result = DispatchServiceHelper.invokeBizService("hrmp", "hrcs", args[0], args[1], params);
        System.out.println(JSON.toJSONString(plain(result), SerializerFeature.PrettyFormat,
                SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect));
    }

    private static Object parse(String text) {
        try {
            return JSON.parse(text);
        } catch (RuntimeException e) {
            return text;
        }
    }

    /** The arguments converted to the method's parameter types, or null when they do not fit it. */
    private static Object[] arguments(Method method, Object[] jsonArgs) {
        Type[] types = method.getGenericParameterTypes();
        Object[] params = new Object[jsonArgs.length];
        for (int i = 0; i < params.length; i++) {
            params[i] = convert(jsonArgs[i], types[i]);
        }
        return ClassUtils.isAssignable(ClassUtils.toClass(params), method.getParameterTypes(), true) ? params : null;
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object value, Type type) {
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        Type[] typeArgs = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
        if (value == null) {
            return null;
        }
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("$class")) {
            JSONObject fields = (JSONObject) ((JSONObject) value).clone();
            Class<?> namedClass = load((String) fields.remove("$class"));
            return JSON.parseObject(fields.toJSONString(), namedClass);
        }
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("$entity")
                && (raw == DynamicObject.class || raw == Object.class)) {
            return EntityStore.fromJson((JSONObject) value, null);
        }
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("fieldBeanList")) {
            return new RowDataBean((List<FieldBean>) convert(((JSONObject) value).get("fieldBeanList"), Object.class));
        }
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("fieldName")) {
            return new FieldBean(((JSONObject) value).getString("fieldName"), convert(((JSONObject) value).get("fieldValue"), Object.class));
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
            Collection<Object> items = (Collection<Object>) instance(raw, Set.class.isAssignableFrom(raw) ? LinkedHashSet.class : ArrayList.class);
            for (Object item : (JSONArray) value) {
                items.add(convert(item, typeArgs.length > 0 ? typeArgs[0] : Object.class));
            }
            return items;
        }
        if ((Map.class.isAssignableFrom(raw) || raw == Object.class) && value instanceof JSONObject) {
            Map<Object, Object> map = (Map<Object, Object>) instance(raw, LinkedHashMap.class);
            ((JSONObject) value).forEach((key, item) -> map.put(
                    typeArgs.length > 0 ? JSON.parseObject(JSON.toJSONString(key), typeArgs[0]) : key,
                    convert(item, typeArgs.length > 1 ? typeArgs[1] : Object.class)));
            return map;
        }
        if (raw == Object.class) {
            return value instanceof Integer ? Long.valueOf((Integer) value) : value;
        }
        return JSON.parseObject(JSON.toJSONString(value), type);
    }

    /** A new object of the declared class where it is a concrete one, else of the default class. */
    private static Object instance(Class<?> declared, Class<?> fallback) {
        Class<?> type = declared.isInterface() || Modifier.isAbstract(declared.getModifiers()) || declared == Object.class ? fallback : declared;
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + type.getName(), e);
        }
    }

    private static Class<?> load(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no class " + className, e);
        }
    }

    /** A value as plain maps and lists: a data object as the map of its values. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return plain(((DynamicObject) value).getValues());
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(String.valueOf(key), plain(item)));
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
