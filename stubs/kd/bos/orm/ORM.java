// Stand-in for the host platform's ORM entry point, over the in-memory entity store.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityNumber) {
        return EntityStore.get().genId();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int start, int limit, WithDistinctable distinct) {
        return toDataSet(EntityStore.get().query(entityName, selectFields, filters, orderBy, start, limit, distinct != null));
    }

    /** Flat rows as a data set (stand-in internals). */
    public static DataSet toDataSet(List<DynamicObject> flatRows) {
        List<Row> rows = new ArrayList<>();
        flatRows.forEach(row -> rows.add(new Row(row.getValues())));
        return new DataSet(rows);
    }
}
