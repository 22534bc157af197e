// Stand-in for the host platform's service dispatcher: app hrcs is served by this project's
// ServiceFactory; another app's service by its stand-in class kd.<cloud>.<app>.mservice.<Service>
// (a leading "I" of an interface name dropped). The method is found by name and argument count, then by
// argument types.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ClassUtils;

import kd.hr.hrcs.mservice.ServiceFactory;

public class DispatchServiceHelper {

    private static final Map<String, Object> OTHER_APPS = new ConcurrentHashMap<>();

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        Object service = "hrcs".equals(appId) ? ServiceFactory.getService(serviceName)
                : OTHER_APPS.computeIfAbsent(cloudId + "." + appId + ".mservice." + serviceName.replaceFirst("^I(?=[A-Z])", ""),
                        DispatchServiceHelper::create);
        Object[] args = params == null ? new Object[]{null} : params;
        try {
            return find(service.getClass(), methodName, args).invoke(service, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The public method of that name taking the arguments. */
    public static Method find(Class<?> type, String methodName, Object[] args) {
        List<Method> candidates = new ArrayList<>();
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                candidates.add(method);
            }
        }
        for (Method method : candidates) {
            Class<?>[] types = method.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++) {
                fits = args[i] == null ? !types[i].isPrimitive() : ClassUtils.isAssignable(args[i].getClass(), types[i], true);
            }
            if (fits || candidates.size() == 1) {
                return method;
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " with " + args.length + " arguments in " + type.getName());
    }

    private static Object create(String className) {
        try {
            return Class.forName("kd." + className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no service stand-in kd." + className, e);
        }
    }
}
