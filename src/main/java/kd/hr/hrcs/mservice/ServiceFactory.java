/*
 * The app's start: maps each service name the host calls (the api interface's simple name, or the
 * class's own simple name for a service without an interface) to its implementation, and hands out one
 * instance per implementation.
 */
package kd.hr.hrcs.mservice;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 微服务工厂：按服务名取得服务实现
 */
public final class ServiceFactory {

    /**
     * Maps a service name to a simple class name in this package. It is filled once in the static
     * block and only read after that.
     */
    private static final Map<String, String> SERVICES = new HashMap<>(32);
    /**
     * Caches one instance per class name. The concurrent map allows getService to be called from
     * several threads.
     */
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>(32);

    static {
        SERVICES.put("IHRCSActivityService", "HRCSActivityService");
        SERVICES.put("IHRCSActivityWorkflowService", "HRCSActivityWorkflowService");
        SERVICES.put("IHRCSBizDataPermissionService", "HRCSBizDataPermissionService");
        SERVICES.put("IHRCSCalendarService", "HRCSCalendarService");
        SERVICES.put("IHRCSDataPermissionService", "HRCSDataPermissionService");
        SERVICES.put("IHRCSDynaAuthChargePersonService", "HRCSDynaAuthChargePersonService");
        // The e-contract interface maps to a class named after e-signing, so the key and the class
        // name differ here.
        SERVICES.put("IHRCSEContractService", "HRCSESignService");
        SERVICES.put("IHRCSESignCallBackService", "HRCSESignCallBackService");
        SERVICES.put("IHRCSHiesVersionService", "HRCSHiesVersionService");
        SERVICES.put("IHRCSKeywordMappingService", "HRCSKeywordMappingService");
        SERVICES.put("IHRCSLabelService", "HRCSLabelService");
        SERVICES.put("IHRCSPermManageService", "HRCSPermManageService");
        SERVICES.put("IHRCSPrivacyService", "HRCSPrivacyService");
        SERVICES.put("IHRCSProjStrategyService", "HRCSProjStrategyService");
        SERVICES.put("IHRCSService", "HRCSService");
        SERVICES.put("IHRCSStrategyService", "HRCSStrategyService");
        SERVICES.put("IHRCSPermTransferConfigService", "HRCSPermTransferConfigService");
        SERVICES.put("IActivitySchemeTransferConfigService", "ActivitySchemeTransferConfigService");
        SERVICES.put("IHRCSContractTransferConfigService", "HRCSContractTransferConfigService");
        SERVICES.put("IHRCSLabelTransferConfigService", "HRCSLabelTransferConfigService");
        SERVICES.put("IHIESTransferConfigService", "HIESTransferConfigService");
        SERVICES.put("IHBSSEntityTransTestService", "HBSSEntityTransTestService");
        // The last two services have no interface, so the key is the class's own name.
        SERVICES.put("LabelOverseasService", "LabelOverseasService");
        SERVICES.put("LabelMultiIndustryService", "LabelMultiIndustryService");
    }

    private ServiceFactory() {
    }

    /**
     * 按服务名取得服务实例
     *
     * @param serviceName 服务名
     * @return 服务实例
     */
    public static Object getService(String serviceName) {
        String className = SERVICES.get(serviceName);
        // An unknown name throws instead of returning null, so callers never receive a null
        // service.
        if (className == null) {
            throw new IllegalArgumentException("no service named " + serviceName);
        }
        // computeIfAbsent creates each class at most once, and later calls get the cached
        // instance. If create throws, nothing is cached and the next call tries again.
        return INSTANCES.computeIfAbsent(className, ServiceFactory::create);
    }

    private static Object create(String className) {
        try {
            // The class is looked up in the factory's own package: "HRCSService" becomes
            // kd.hr.hrcs.mservice.HRCSService. It needs a no-argument constructor that can be
            // called from here.
            return Class.forName(ServiceFactory.class.getPackage().getName() + "." + className)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // A missing class, a missing constructor or a failing constructor becomes one
            // unchecked exception, with the cause kept.
            throw new IllegalStateException("service " + className + " is not available", e);
        }
    }
}
