// Stand-in for the host platform's data object: values held by property name, references and entries walked by dotted paths.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.EntityStore;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The stored values by property name (stand-in internals, used by the store and the host example). */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        values.put("id", pk);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type != null && type.getProperties().containsKey(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            Object value = values.get(name);
            if (value != null && !(value instanceof DynamicObject) && type != null
                    && type.getDeclaredProperty(name) instanceof BasedataProp) {
                value = EntityStore.get().reference(((BasedataProp) type.getDeclaredProperty(name)).getBaseEntityId(), value);
                values.put(name, value);
            }
            return value;
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            IDataEntityProperty prop = type == null ? null : type.getDeclaredProperty(name);
            if (prop instanceof EntryProp || prop instanceof MulBasedataProp) {
                return getDynamicObjectCollection(name);
            }
            // A property name with no dot that is neither stored nor declared as an entry or
            // multi-select gives null in this stub, whereas the platform's data object throws an
            // ORMDesignException when asked for a property its type does not have.
            return null;
        }
        Object head = get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        if (head instanceof LocaleString && rest.indexOf('.') < 0) {
            return ((LocaleString) head).get(rest);
        }
        // the pk of a reference that is held as its id
        return head != null && "id".equals(rest) ? head : null;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new LocaleString(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        if (name.indexOf('.') > 0 && !values.containsKey(name)) {
            Object nested = get(name);
            return nested instanceof DynamicObjectCollection ? (DynamicObjectCollection) nested : null;
        }
        DynamicObjectType itemType = type == null ? null : type.getItemType(name);
        DynamicObjectCollection collection = new DynamicObjectCollection(itemType, this);
        if (value instanceof Iterable) {
            for (Object row : (Iterable<?>) value) {
                collection.add((DynamicObject) row);
            }
        }
        values.put(name, collection);
        return collection;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
