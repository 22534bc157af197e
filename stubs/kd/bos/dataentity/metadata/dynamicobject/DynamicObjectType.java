// Stand-in for the host platform's entity (or entry) type: its name and properties. A type built
// without declared properties answers with the properties found in the stored rows of its entity; the
// row type of an undeclared entry, with those found in that entry's rows of the stored rows of its parent.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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
    private final DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this(name, null);
    }

    public DynamicObjectType(String name, DataEntityPropertyCollection declared) {
        this(name, declared, null);
    }

    private DynamicObjectType(String name, DataEntityPropertyCollection declared, DynamicObjectType parent) {
        this.name = name;
        this.declared = declared;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        if (declared != null) {
            return declared;
        }
        Map<String, IDataEntityProperty> found = new LinkedHashMap<>();
        for (DynamicObject row : rows()) {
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
        return new DynamicObjectType(propertyName, null, this);
    }

    /** The stored rows of the entity, or of an entry type the rows of that entry in its parent's rows. */
    private List<DynamicObject> rows() {
        if (parent == null) {
            return EntityStore.get().rows(name);
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : parent.rows()) {
            if (row.getValues().get(name) instanceof DynamicObjectCollection) {
                rows.addAll((DynamicObjectCollection) row.getValues().get(name));
            }
        }
        return rows;
    }

    private DynamicProperty derive(String key, Object value) {
        if (value instanceof DynamicObjectCollection) {
            return new EntryProp(key, null, getItemType(key));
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
