package kd.hr.hrcs.mservice;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.junit.jupiter.api.BeforeEach;

/**
 * Tests start from an empty store and the default user, seed it through the same save calls the code
 * uses, and call the services the way the host does: through the dispatcher.
 */
public abstract class ServiceTestSupport {

    @BeforeEach
    void emptyStore() {
        EntityStore.get().clear();
        RequestContext.get().setCurrUserId(0L);
        RequestContext.get().setOrgId(0L);
    }

    /** Saves a new row of the entity with the given property/value pairs and returns it. */
    protected static DynamicObject save(String entity, Object... pairs) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        helper.saveOne(row);
        return row;
    }

    @SuppressWarnings("unchecked")
    protected static <T> T call(String serviceName, String methodName, Object... args) {
        return (T) DispatchServiceHelper.invokeBizService("hrmp", "hrcs", serviceName, methodName, args);
    }
}
