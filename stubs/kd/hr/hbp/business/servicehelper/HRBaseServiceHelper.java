// Stand-in for the HR platform's entity-bound data helper: the ORM calls of one entity. query, load and
// queryOne give whole objects; queryOriginal* and queryDataSet give flat rows named by the select items.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Every read and write here goes through EntityStore. The selectProperties argument of query,
 * queryOne, loadOne and load is ignored, so these return whole objects. The platform helper, by
 * contrast, loads only the named properties.
 */
public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    // ---- whole objects ----

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters, null);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return EntityStore.get().load(entityName, filters, orderBy, 0, 0).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(Object pk) {
        return EntityStore.get().find(entityName, pk);
    }

    public DynamicObject queryOne(String selectProperties, Object pk) {
        return EntityStore.get().find(entityName, pk);
    }

    public DynamicObject queryOne(String selectProperties, QFilter filter) {
        return queryOne(selectProperties, new QFilter[]{filter});
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = EntityStore.get().load(entityName, filters, null, 0, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject loadSingle(Object pk) {
        return EntityStore.get().find(entityName, pk);
    }

    public DynamicObject loadOne(Object pk) {
        return EntityStore.get().find(entityName, pk);
    }

    public DynamicObject loadOne(String selectProperties, QFilter[] filters) {
        return queryOne(selectProperties, filters);
    }

    public DynamicObject[] load(QFilter[] filters) {
        return query("", filters, null);
    }

    public DynamicObject[] load(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters, null);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters, null);
    }

    public boolean isExists(Object pk) {
        return EntityStore.get().find(entityName, pk) != null;
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[]{filter});
    }

    public boolean isExists(QFilter[] filters) {
        return !EntityStore.get().load(entityName, filters, null, 0, 1).isEmpty();
    }

    // ---- flat rows ----

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalArray(selectFields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return EntityStore.get().query(entityName, selectFields, filters, orderBy, 0, 0, false).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return new DynamicObjectCollection(null, null,
                EntityStore.get().query(entityName, selectFields, filters, orderBy, 0, 0, false));
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        return queryOriginalOne(selectFields, new QFilter[]{filter});
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = EntityStore.get().query(entityName, selectFields, filters, null, 0, 1, false);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return ORM.toDataSet(EntityStore.get().query(entityName, selectFields, filters, null, 0, 0, false));
    }

    // ---- writes ----

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** The entry collection of the object, emptied (made when the object holds none), bound to it so that its rows are saved with it. */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject owner, String entryKey) {
        DynamicObjectCollection rows = owner.getDynamicObjectCollection(entryKey);
        rows.clear();
        return rows;
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryKey) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName).getItemType(entryKey));
    }

    /** Saves one object and returns its pk. */
    public Object saveOne(DynamicObject object) {
        return EntityStore.get().save(new DynamicObject[]{object})[0].getPkValue();
    }

    /** Saves the objects and returns them (as a DynamicObject[]), with their ids. */
    public Object[] save(DynamicObject[] objects) {
        return EntityStore.get().save(objects);
    }

    public void update(DynamicObject[] objects) {
        EntityStore.get().save(objects);
    }

    public void updateOne(DynamicObject object) {
        EntityStore.get().save(new DynamicObject[]{object});
    }

    public int deleteByFilter(QFilter[] filters) {
        return EntityStore.get().delete(entityName, filters);
    }
}
