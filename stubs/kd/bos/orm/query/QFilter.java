// Stand-in for the host platform's query filter, evaluated in memory against data objects:
// =, !=, <>, >, >=, <, <=, in, not in, like, not like, is null, is not null, chained with and/or from left
// to right. A path into an entry matches when any entry row matches; a reference compared with a value
// compares its pk; numbers compare as numbers, booleans as booleans ("1"/"true"), other values by string.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The chained filters, each as {"AND" or "OR", filter}, in the order they were chained. */
    public List<Object[]> getNests() {
        return nests;
    }

    /** True when the object satisfies this filter and its chained filters. */
    public boolean test(DynamicObject object) {
        boolean result = testSelf(object);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(object);
            result = "AND".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** True when the object satisfies every non-null filter. */
    public static boolean matches(DynamicObject object, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(object)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject object) {
        for (Object actual : EntityStore.values(object, property)) {
            if (compare(actual, cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " "), value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean compare(Object actual, String op, Object expected) {
        switch (op) {
            case "=":
                return same(actual, expected);
            case "!=":
            case "<>":
                return !same(actual, expected);
            case ">":
                return actual != null && order(actual, expected) > 0;
            case ">=":
                return actual != null && order(actual, expected) >= 0;
            case "<":
                return actual != null && order(actual, expected) < 0;
            case "<=":
                return actual != null && order(actual, expected) <= 0;
            case "in":
                return asCollection(expected).stream().anyMatch(e -> same(actual, e));
            case "not in":
                return asCollection(expected).stream().noneMatch(e -> same(actual, e));
            case "like":
                return actual != null && like(actual.toString(), String.valueOf(expected));
            case "not like":
                return actual == null || !like(actual.toString(), String.valueOf(expected));
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            default:
                throw new IllegalArgumentException("compare operator not supported: " + op);
        }
    }

    private static Collection<?> asCollection(Object expected) {
        if (expected instanceof Collection) {
            return (Collection<?>) expected;
        }
        if (expected instanceof Object[]) {
            return Arrays.asList((Object[]) expected);
        }
        if (expected != null && expected.getClass().isArray()) {
            List<Object> values = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(expected); i++) {
                values.add(java.lang.reflect.Array.get(expected, i));
            }
            return values;
        }
        return Collections.singletonList(expected);
    }

    private static boolean same(Object actual, Object expected) {
        expected = EntityStore.leaf(expected);
        if (actual == null || expected == null) {
            return actual == expected;
        }
        if (actual instanceof Boolean || expected instanceof Boolean) {
            return bool(actual) == bool(expected);
        }
        BigDecimal a = number(actual);
        BigDecimal e = number(expected);
        if (a != null && e != null && (actual instanceof Number || expected instanceof Number)) {
            return a.compareTo(e) == 0;
        }
        if (actual instanceof Date && expected instanceof Date) {
            return ((Date) actual).getTime() == ((Date) expected).getTime();
        }
        return actual.toString().equals(expected.toString());
    }

    private static int order(Object actual, Object expected) {
        expected = EntityStore.leaf(expected);
        if (expected == null) {
            return 1;
        }
        BigDecimal a = number(actual);
        BigDecimal e = number(expected);
        if (a != null && e != null) {
            return a.compareTo(e);
        }
        if (actual instanceof Date && expected instanceof Date) {
            return ((Date) actual).compareTo((Date) expected);
        }
        return actual.toString().compareTo(expected.toString());
    }

    private static boolean bool(Object value) {
        return value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) value);
        }
        return null;
    }

    private static boolean like(String actual, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return actual.matches("(?s)" + regex);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
