// Stand-in for the host platform's entity (or entry) type: its name and properties. A type built
// without declared properties answers with the properties found in the stored rows of its entity.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.EntityStore;

public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection declared;

    public DynamicObjectType(String name) {
        this(name, null);
    }

    public DynamicObjectType(String name, DataEntityPropertyCollection declared) {
        this.name = name;
        this.declared = declared;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        if (declared != null) {
            return declared;
        }
        Map<String, IDataEntityProperty> found = new LinkedHashMap<>();
        for (DynamicObject row : EntityStore.get().rows(name)) {
            row.getValues().forEach((key, value) -> found.computeIfAbsent(key, k -> derive(k, value)));
        }
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        properties.addAll(found.values());
        return properties;
    }

    public DynamicProperty getProperty(String propertyName) {
        return (DynamicProperty) getProperties().get(propertyName);
    }

    /** The property as declared in metadata, or null when the type has no declared properties. */
    public IDataEntityProperty getDeclaredProperty(String propertyName) {
        return declared == null ? null : declared.get(propertyName);
    }

    /** The row type of an entry or multi-select property. */
    public DynamicObjectType getItemType(String propertyName) {
        IDataEntityProperty property = getDeclaredProperty(propertyName);
        if (property instanceof EntryProp) {
            return ((EntryProp) property).getDynamicCollectionItemPropertyType();
        }
        if (property instanceof MulBasedataProp) {
            return ((MulBasedataProp) property).getItemType();
        }
        return new DynamicObjectType(propertyName);
    }

    private static DynamicProperty derive(String key, Object value) {
        if (value instanceof DynamicObjectCollection) {
            return new EntryProp(key, null, new DynamicObjectType(key));
        }
        if (value instanceof DynamicObject) {
            return new BasedataProp(key, null, ((DynamicObject) value).getDataEntityType().getName());
        }
        return new DynamicProperty(key, value == null ? Object.class : value.getClass(), null);
    }

    @Override
    public String toString() {
        return name;
    }
}
