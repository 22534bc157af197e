// Stand-in internals of the host platform's ORM: the in-memory entity store. One table per entity number,
// rows keyed by their pk "id"; saving assigns ids to new rows and entry rows and keeps a copy, loading
// returns copies with references refreshed from their tables. The filters of one load or query are met
// together by one row of each entry their paths go through, as a query joins them. The system property
// kd.data names a JSON file {"entity": [row, ...]} that is read at start and written back after each
// change; in it a nested {"$entity": ...} object is a reference, {"$date": "yyyy-MM-dd[ HH:mm:ss]"} a date,
// and an array of objects an entry. Multi-language texts are kept as OrmLocaleValue.
package kd.bos.orm;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class EntityStore {

    private static final int REFERENCE_DEPTH = 3;
    private static final EntityStore INSTANCE = new EntityStore();

    private Map<String, LinkedHashMap<Object, DynamicObject>> tables = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() * 100);
    private final File file;

    private EntityStore() {
        String path = System.getProperty("kd.data");
        file = path == null || path.isEmpty() ? null : new File(path);
        if (file != null && file.exists()) {
            read();
        }
    }

    public static EntityStore get() {
        return INSTANCE;
    }

    public long genId() {
        return ids.incrementAndGet();
    }

    /** Empties every table (tests start from an empty store). */
    public synchronized void clear() {
        tables = new LinkedHashMap<>();
    }

    /** The stored rows of an entity, as stored (for reading only). */
    public synchronized List<DynamicObject> rows(String entity) {
        return new ArrayList<>(tables.getOrDefault(entity, new LinkedHashMap<>()).values());
    }

    /** Copies of the rows that match the filters, ordered ("f desc, g") and paged (limit 0 or less: all). */
    public synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int start, int limit) {
        // In this stub a load scans a copy of every stored row of the entity and filters, sorts
        // and pages them in memory, where the platform's ORM has the database do this work through
        // SQL.
        List<DynamicObject> matched = new ArrayList<>();
        List<String[]> paths = paths(filters);
        for (DynamicObject row : rows(entity)) {
            DynamicObject copy = copy(row, REFERENCE_DEPTH, true);
            if (matches(copy, filters, paths)) {
                matched.add(copy);
            }
        }
        sort(matched, orderBy);
        return page(matched, start, limit);
    }

    /** A copy of the row with the pk, or null. */
    public synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject row = row(entity, pk);
        return row == null ? null : copy(row, REFERENCE_DEPTH, true);
    }

    /** The referenced row, or an object of that entity holding only the pk when no row is stored. */
    public synchronized DynamicObject reference(String entity, Object pk) {
        DynamicObject row = row(entity, pk);
        if (row != null) {
            return copy(row, REFERENCE_DEPTH - 1, true);
        }
        DynamicObject stub = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        stub.setPkValue(pk instanceof Number ? ((Number) pk).longValue() : pk);
        return stub;
    }

    /**
     * Flat rows whose property names are the select items as written ("a.b", or the alias of "a.b c" /
     * "a.b as c"); selecting fields of an entry gives one row per entry row.
     */
    public synchronized List<DynamicObject> query(String entity, String selectFields, QFilter[] filters,
            String orderBy, int start, int limit, boolean distinct) {
        List<String[]> items = new ArrayList<>();
        for (String item : selectFields == null ? new String[0] : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+(?i:as\\s+)?");
            if (!parts[0].isEmpty()) {
                items.add(new String[]{parts[0], parts[parts.length - 1]});
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<DynamicObject> result = new ArrayList<>();
        Set<Map<String, Object>> seen = new LinkedHashSet<>();
        List<String[]> paths = paths(filters);
        for (DynamicObject object : load(entity, filters, orderBy, 0, 0)) {
            for (DynamicObject view : expand(object, items)) {
                if (!matches(view, filters, paths)) {
                    continue;
                }
                DynamicObject flat = new DynamicObject(rowType);
                if (items.isEmpty()) {
                    view.getValues().forEach((key, value) -> flat.set(key, leaf(value)));
                }
                for (String[] item : items) {
                    flat.set(item[1], values(view, item[0]).get(0));
                }
                if (!distinct || seen.add(new HashMap<>(flat.getValues()))) {
                    result.add(flat);
                }
            }
        }
        return page(result, start, limit);
    }

    /** Saves the objects: new rows and entry rows get ids, a copy of each is kept. */
    public synchronized DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            assignIds(object);
            table(object.getDataEntityType().getName()).put(key(object.getPkValue()), copy(object, REFERENCE_DEPTH, false));
        }
        write();
        return objects;
    }

    public synchronized int delete(String entity, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : load(entity, filters, null, 0, 0)) {
            pks.add(row.getPkValue());
        }
        return deleteByPks(entity, pks.toArray());
    }

    public synchronized int deleteByPks(String entity, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            DynamicObject row = row(entity, pk);
            if (row != null) {
                tables.get(entity).remove(key(row.getPkValue()));
                count++;
            }
        }
        write();
        return count;
    }

    /** The tables as they are now, for a transaction to restore. */
    public synchronized Object snapshot() {
        // Transactions here restore a copy of each table map instead of rolling back a database as
        // the platform does; the maps are copied, but the row objects in them are shared with the
        // live tables.
        Map<String, LinkedHashMap<Object, DynamicObject>> copy = new LinkedHashMap<>();
        tables.forEach((entity, rows) -> copy.put(entity, new LinkedHashMap<>(rows)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public synchronized void restore(Object snapshot) {
        // Restoring replaces every table at once and rewrites the kd.data file, so a change made
        // since the snapshot is lost even in a table the transaction never touched.
        tables = (Map<String, LinkedHashMap<Object, DynamicObject>>) snapshot;
        write();
    }

    /** The values a dotted path reaches in an object (several through an entry; [null] when none). */
    public static List<Object> values(DynamicObject object, String path) {
        List<Object> out = new ArrayList<>();
        collect(object, path, out);
        return out.isEmpty() ? Collections.singletonList(null) : out;
    }

    /** A reference compares and projects as its pk, a multi-language text as its current value. */
    public static Object leaf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value;
    }

    private static void collect(Object current, String path, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, out);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add("id".equals(path) ? current : null);
            return;
        }
        DynamicObject object = (DynamicObject) current;
        int dot = path.indexOf('.');
        if (object.getValues().containsKey(path) || dot < 0) {
            Object value = object.get(path);
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    out.add(leaf(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row));
                }
            } else {
                out.add(leaf(value));
            }
            return;
        }
        Object head = object.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof LocaleString) {
            out.add(((LocaleString) head).get(rest));
        } else if (head == null) {
            out.add(null);
        } else {
            collect(head, rest, out);
        }
    }

    /** True when one view of the object, with one row of each entry the paths go through, meets every filter. */
    private static boolean matches(DynamicObject object, QFilter[] filters, List<String[]> paths) {
        return expand(object, paths).stream().anyMatch(view -> QFilter.matches(view, filters));
    }

    /** The paths of the filters and of the filters chained to them. */
    private static List<String[]> paths(QFilter[] filters) {
        List<String[]> paths = new ArrayList<>();
        List<QFilter> pending = new ArrayList<>(Arrays.asList(filters == null ? new QFilter[0] : filters));
        while (!pending.isEmpty()) {
            QFilter filter = pending.remove(0);
            if (filter != null) {
                paths.add(new String[]{filter.getProperty()});
                filter.getNests().forEach(nest -> pending.add((QFilter) nest[1]));
            }
        }
        return paths;
    }

    private static List<DynamicObject> expand(DynamicObject object, List<String[]> items) {
        List<DynamicObject> views = Collections.singletonList(object);
        Set<String> entries = new LinkedHashSet<>();
        for (String[] item : items) {
            String head = item[0].split("\\.")[0];
            // the entry key itself selects the pk of each entry row (not of a multi-select property)
            boolean entryKey = item[0].equals(head) && !(object.getDataEntityType().getDeclaredProperty(head) instanceof MulBasedataProp);
            if (object.getValues().get(head) instanceof DynamicObjectCollection && (!object.getValues().containsKey(item[0]) || entryKey)) {
                entries.add(head);
            }
        }
        for (String entry : entries) {
            List<DynamicObject> next = new ArrayList<>();
            for (DynamicObject view : views) {
                DynamicObjectCollection rows = (DynamicObjectCollection) view.getValues().get(entry);
                List<DynamicObject> choices = rows.isEmpty() ? Collections.singletonList(null) : rows;
                for (DynamicObject row : choices) {
                    DynamicObject expanded = new DynamicObject(view.getDataEntityType());
                    expanded.getValues().putAll(view.getValues());
                    DynamicObjectCollection one = new DynamicObjectCollection(rows.getDynamicObjectType(), expanded);
                    if (row != null) {
                        one.add(row);
                    }
                    expanded.getValues().put(entry, one);
                    next.add(expanded);
                }
            }
            views = next;
        }
        return views;
    }

    private static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> one = Comparator.comparing(row -> values(row, words[0]).get(0),
                    Comparator.nullsFirst(EntityStore::compareValues));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        rows.sort(order);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static List<DynamicObject> page(List<DynamicObject> rows, int start, int limit) {
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = limit <= 0 ? rows.size() : Math.min(rows.size(), from + limit);
        return new ArrayList<>(rows.subList(from, to));
    }

    private LinkedHashMap<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private DynamicObject row(String entity, Object pk) {
        pk = leaf(pk);
        if (pk == null) {
            return null;
        }
        LinkedHashMap<Object, DynamicObject> table = tables.get(entity);
        if (table == null) {
            return null;
        }
        DynamicObject row = table.get(key(pk));
        if (row == null && pk instanceof String && ((String) pk).matches("-?\\d+")) {
            row = table.get(Long.parseLong((String) pk));
        }
        if (row == null && pk instanceof Long) {
            row = table.get(pk.toString());
        }
        return row;
    }

    private static Object key(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
    }

    private void assignIds(DynamicObject object) {
        Object pk = object.getPkValue();
        if (pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L || "".equals(pk)) {
            object.setPkValue(genId());
        } else if (pk instanceof Number) {
            ids.accumulateAndGet(((Number) pk).longValue(), Math::max);
        }
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    private DynamicObject copy(DynamicObject source, int depth, boolean refresh) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        source.getValues().forEach((key, value) -> copy.getValues().put(key, copyValue(value, depth, refresh, copy)));
        return copy;
    }

    private Object copyValue(Object value, int depth, boolean refresh, DynamicObject parent) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), parent);
            for (DynamicObject row : rows) {
                copy.add(copy(row, depth, refresh));
            }
            return copy;
        }
        if (value instanceof DynamicObject) {
            DynamicObject reference = (DynamicObject) value;
            if (depth <= 0) {
                DynamicObject stub = new DynamicObject(reference.getDataEntityType());
                stub.setPkValue(reference.getPkValue());
                return stub;
            }
            DynamicObject stored = refresh ? row(reference.getDataEntityType().getName(), reference.getPkValue()) : null;
            return copy(stored == null ? reference : stored, depth - 1, refresh);
        }
        if (value instanceof LocaleString) {
            LocaleString copy = new OrmLocaleValue();
            copy.putAll((LocaleString) value);
            return copy;
        }
        if (value instanceof List) {
            return new ArrayList<>((List<?>) value);
        }
        return value;
    }

    // ---- the kd.data JSON file ----

    private void read() {
        try {
            JSONObject root = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (String entity : root.keySet()) {
                for (Object row : root.getJSONArray(entity)) {
                    DynamicObject object = fromJson((JSONObject) row, EntityMetadataCache.getDataEntityType(entity));
                    assignIds(object);
                    table(entity).put(key(object.getPkValue()), object);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("kd.data file unreadable: " + file, e);
        }
    }

    private void write() {
        if (file == null) {
            return;
        }
        JSONObject root = new JSONObject(true);
        tables.forEach((entity, rows) -> {
            JSONArray array = new JSONArray();
            rows.values().forEach(row -> array.add(toJson(row, false)));
            root.put(entity, array);
        });
        try {
            Files.write(file.toPath(), JSON.toJSONString(root, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("kd.data file unwritable: " + file, e);
        }
    }

    /** An object as JSON: references nested with "$entity", dates as {"$date": ...}, entries as arrays. */
    public static JSONObject toJson(DynamicObject object, boolean withEntity) {
        JSONObject json = new JSONObject(true);
        if (withEntity) {
            json.put("$entity", object.getDataEntityType().getName());
        }
        object.getValues().forEach((key, value) -> json.put(key, toJsonValue(value)));
        return json;
    }

    private static Object toJsonValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(toJson(row, false)));
            return rows;
        }
        if (value instanceof DynamicObject) {
            return toJson((DynamicObject) value, true);
        }
        if (value instanceof Date) {
            return new JSONObject().fluentPut("$date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date) value));
        }
        return value;
    }

    /** An object from JSON, of the type named by its "$entity" key or else the given type. */
    public static DynamicObject fromJson(JSONObject json, DynamicObjectType type) {
        if (json.containsKey("$entity")) {
            type = EntityMetadataCache.getDataEntityType(json.getString("$entity"));
        }
        DynamicObject object = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            if (!"$entity".equals(entry.getKey())) {
                object.set(entry.getKey(), fromJsonValue(entry.getValue(), type, entry.getKey()));
            }
        }
        return object;
    }

    private static Object fromJsonValue(Object value, DynamicObjectType owner, String name) {
        IDataEntityProperty property = owner == null ? null : owner.getDeclaredProperty(name);
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            if (json.containsKey("$date")) {
                return date(json.getString("$date"));
            }
            if (!json.containsKey("$entity") && !json.isEmpty() && json.keySet().stream().allMatch(k -> k.matches("[a-z]{2}_[A-Z]{2}"))) {
                LocaleString text = new OrmLocaleValue();
                json.forEach((lang, item) -> text.setItem(lang, String.valueOf(item)));
                return text;
            }
            DynamicObjectType type = property instanceof BasedataProp
                    ? EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId()) : new DynamicObjectType(name);
            return fromJson(json, type);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            if (!array.isEmpty() && array.stream().allMatch(item -> item instanceof JSONObject)) {
                DynamicObjectType itemType = owner == null ? new DynamicObjectType(name) : owner.getItemType(name);
                DynamicObjectCollection rows = new DynamicObjectCollection(itemType, null);
                array.forEach(item -> rows.add(fromJson((JSONObject) item, itemType)));
                return rows;
            }
            List<Object> items = new ArrayList<>();
            array.forEach(item -> items.add(fromJsonValue(item, null, name)));
            return items;
        }
        if (value instanceof Integer) {
            return property != null && property.getPropertyType() == Integer.class ? value : (Object) ((Integer) value).longValue();
        }
        if (value instanceof String && property != null && property.getPropertyType() == Date.class) {
            return date((String) value);
        }
        return value;
    }

    private static Date date(String text) {
        String[] patterns = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            if (text.length() == pattern.length()) {
                try {
                    return new SimpleDateFormat(pattern).parse(text);
                } catch (ParseException e) {
                    break;
                }
            }
        }
        throw new IllegalArgumentException("not a date: " + text);
    }
}
