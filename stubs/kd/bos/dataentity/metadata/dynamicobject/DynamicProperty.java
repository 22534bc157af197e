// Stand-in for the host platform's plain (simple-valued) property of an entity type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final Class<?> propertyType;
    private final LocaleString displayName;
    private String mask;

    public DynamicProperty(String name, Class<?> propertyType, LocaleString displayName) {
        this.name = name;
        this.propertyType = propertyType;
        this.displayName = displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    /** The display mask of a date or time property ("YYYY-MM-DD", "HH:mm:ss"), or null. */
    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }
}
