// Stand-in for the host platform's data set: rows held in memory, read once with hasNext/next or for-each.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<Row> rows;
    private int cursor;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(cursor++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** Inner join with another data set, completed by on(...), select(...) and finish(). */
    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(remaining(), right.remaining());
    }

    /** The number of non-null values of the field in the remaining rows, or of distinct ones. */
    public int count(String field, boolean distinct) {
        List<Object> values = new ArrayList<>();
        for (Row row : remaining()) {
            if (row.get(field) != null) {
                values.add(row.get(field));
            }
        }
        return distinct ? new HashSet<>(values).size() : values.size();
    }

    List<Row> remaining() {
        List<Row> rest = new ArrayList<>(rows.subList(cursor, rows.size()));
        cursor = rows.size();
        return rest;
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    /** The builder of a join: the join keys, then the selected fields (searched left, then right). */
    public static class JoinDataSet {

        private final List<Row> left;
        private final List<Row> right;
        private String leftKey;
        private String rightKey;
        private String[] fields;

        JoinDataSet(List<Row> left, List<Row> right) {
            this.left = left;
            this.right = right;
        }

        public JoinDataSet on(String leftField, String rightField) {
            this.leftKey = leftField;
            this.rightKey = rightField;
            return this;
        }

        public JoinDataSet select(String[] selectFields) {
            this.fields = selectFields;
            return this;
        }

        public DataSet finish() {
            List<Row> joined = new ArrayList<>();
            for (Row l : left) {
                for (Row r : right) {
                    Object lv = l.get(leftKey);
                    if (lv != null && r.get(rightKey) != null && lv.toString().equals(r.get(rightKey).toString())) {
                        java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();
                        for (String field : fields) {
                            String name = field.trim();
                            values.put(name, l.values().containsKey(name) ? l.get(name) : r.get(name));
                        }
                        joined.add(new Row(values));
                    }
                }
            }
            return new DataSet(joined);
        }
    }
}
