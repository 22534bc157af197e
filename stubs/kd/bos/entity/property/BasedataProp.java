// Stand-in for the host platform's reference (base data) property: the entity it refers to.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String name, LocaleString displayName, String baseEntityId) {
        super(name, DynamicObject.class, displayName);
        this.baseEntityId = baseEntityId;
    }

    /** The number of the entity the property refers to. */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
