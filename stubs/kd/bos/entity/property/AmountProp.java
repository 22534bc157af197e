// Stand-in for the host platform's amount property, whose precision comes from its currency property.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AmountProp extends DynamicProperty {

    private final String controlPropName;

    public AmountProp(String name, LocaleString displayName, String controlPropName) {
        super(name, BigDecimal.class, displayName);
        this.controlPropName = controlPropName;
    }

    /** The name of the currency property that controls the amount's precision. */
    public String getControlPropName() {
        return controlPropName;
    }
}
