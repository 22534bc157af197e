// Stand-in for the host platform's metadata cache. An entity's type is read from <entity>.json in the
// folder named by the system property kd.metadata, else from metadata/<entity>.json on the classpath:
// {"displayName", "mainOrg", "inheritPath", "properties": {name: kind or
// {"type": kind, "entity", "items": {value: name}, "currency", "mask", "properties"}}}, with the kinds text,
// long, int, decimal, date, bool, combo, amount, time, basedata, mulbasedata and entry. An entity with
// no file gets a type whose properties are those found in its stored rows.
package kd.bos.entity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TimeProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, EntityMetadataCache::read);
    }

    private static MainEntityType read(String entityNumber) {
        String folder = System.getProperty("kd.metadata");
        File file = folder == null || folder.isEmpty() ? null : new File(folder, entityNumber + ".json");
        try (InputStream in = file != null && file.isFile() ? new FileInputStream(file)
                : EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entityNumber + ".json")) {
            if (in == null) {
                return new MainEntityType(entityNumber, null, null, null, null);
            }
            JSONObject meta = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return new MainEntityType(entityNumber, properties(meta.getJSONObject("properties")),
                    text(meta.getString("displayName")), meta.getString("mainOrg"), meta.getString("inheritPath"));
        } catch (IOException e) {
            throw new IllegalStateException("metadata of " + entityNumber + " unreadable", e);
        }
    }

    private static DataEntityPropertyCollection properties(JSONObject definitions) {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        if (definitions == null) {
            return properties;
        }
        for (Map.Entry<String, Object> definition : definitions.entrySet()) {
            String name = definition.getKey();
            JSONObject def = definition.getValue() instanceof JSONObject ? (JSONObject) definition.getValue()
                    : new JSONObject().fluentPut("type", definition.getValue());
            LocaleString displayName = text(def.getString("displayName"));
            switch (def.getString("type")) {
                case "basedata":
                    properties.add(new BasedataProp(name, displayName, def.getString("entity")));
                    break;
                case "mulbasedata":
                    properties.add(new MulBasedataProp(name, displayName, def.getString("entity")));
                    break;
                case "entry":
                    properties.add(new EntryProp(name, displayName,
                            new DynamicObjectType(name, properties(def.getJSONObject("properties")))));
                    break;
                case "combo":
                    List<ValueMapItem> items = new ArrayList<>();
                    JSONObject itemDefs = def.getJSONObject("items");
                    if (itemDefs != null) {
                        itemDefs.forEach((value, itemName) -> items.add(new ValueMapItem(value, text(String.valueOf(itemName)))));
                    }
                    properties.add(new ComboProp(name, displayName, items));
                    break;
                case "amount":
                    properties.add(new AmountProp(name, displayName, def.getString("currency")));
                    break;
                case "time":
                    properties.add(new TimeProp(name, displayName));
                    break;
                default:
                    properties.add(new DynamicProperty(name, javaType(def.getString("type")), displayName));
            }
            if (def.containsKey("mask")) {
                ((DynamicProperty) properties.get(name)).setMask(def.getString("mask"));
            }
        }
        return properties;
    }

    private static Class<?> javaType(String kind) {
        switch (kind) {
            case "long":
                return Long.class;
            case "int":
                return Integer.class;
            case "decimal":
                return BigDecimal.class;
            case "date":
                return Date.class;
            case "bool":
                return Boolean.class;
            default:
                return String.class;
        }
    }

    private static LocaleString text(String value) {
        return value == null ? null : new LocaleString(value);
    }
}
