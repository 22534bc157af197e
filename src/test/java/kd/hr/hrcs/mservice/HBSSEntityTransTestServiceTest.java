/*
 * Tests a service that takes maps from "entity$operation" keys to lists of ids or objects, calling
 * it by method name and checking the responseCode of each reply: 200 for accepted batches and 300
 * for refused ones. batch builds the one-key input map and code pulls responseCode out of a reply.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.junit.jupiter.api.Test;

class HBSSEntityTransTestServiceTest extends ServiceTestSupport {

    private static final String SERVICE = "IHBSSEntityTransTestService";

    /**
     * Passing no values gives an empty list, which the last case of
     * processOrderDataBatchReadsEntityControlSchemes relies on.
     */
    private static Map<String, List<Object>> batch(String key, Object... values) {
        Map<String, List<Object>> map = new HashMap<>();
        map.put(key, java.util.Arrays.asList(values));
        return map;
    }

    private static Object code(String method, Map<String, List<Object>> map) {
        // The reply is read as a map, and only its responseCode entry is returned.
        return ((Map<?, ?>) call(SERVICE, method, map)).get("responseCode");
    }

    @Test
    void testExceptionDataRefusesInsertsAndAcceptsTheRest() {
        // An insert batch with a bare id 1 is refused with code 300 and the message "id no
        // exist!".
        Map<String, Object> result = call(SERVICE, "testExceptionData", batch("tt_bill$insert", 1L));
        assertEquals(300, result.get("responseCode"));
        assertEquals("id no exist!", result.get("errorMsg"));
        // Together these accept: an update that carries a saved object, a delete with an empty
        // list, a key without "$", and a key whose entity part is empty.
        Map<String, List<Object>> map = batch("tt_bill$update", save("tt_bill", "number", "B1"));
        map.put("tt_bill$delete", Collections.emptyList());
        map.put("no separator", Collections.singletonList(1L));
        map.put("$insert", Collections.singletonList(1L));
        result = call(SERVICE, "testExceptionData", map);
        assertEquals(200, result.get("responseCode"));
        assertNull(result.get("errorMsg"));
        // A key that ends in "$" with no operation is refused, and so is an update that carries a
        // bare id instead of an object.
        assertEquals(300, code("testExceptionData", batch("tt_bill$", 1L)));
        assertEquals(300, code("testExceptionData", batch("tt_bill$update", 1L)));
    }

    @Test
    void processOrderDataBatchReadsEntityControlSchemes() {
        // The control record names tt_bill as its entity type and has one field entry (org / Org),
        // so it has a scheme to read.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_entityctrl");
        DynamicObject ctrl = helper.generateEmptyDynamicObject();
        ctrl.set("entitytype", save("bos_entityobject", "id", "tt_bill", "number", "tt_bill"));
        DynamicObject entry = ctrl.getDynamicObjectCollection("entryentity").addNew();
        entry.set("propkey", "org");
        entry.set("propname", "Org");
        Object pk = helper.saveOne(ctrl);
        // This control record has no entitytype, so it is the case with no scheme to read.
        Object noType = save("hrcs_entityctrl", "number", "X").getPkValue();
        // Insert by id, insert of an unrelated entity, and delete carrying the loaded object are
        // all accepted.
        assertEquals(200, code("processOrderDataBatch", batch("hrcs_entityctrl$insert", pk)));
        assertEquals(200, code("processOrderDataBatch", batch("tt_bill$insert", noType)));
        assertEquals(200, code("processOrderDataBatch", batch("hrcs_entityctrl$delete", helper.loadSingle(pk))));
        // An update of the control record that has no entity type is refused, and so is a delete
        // batch with no values.
        assertEquals(300, code("processOrderDataBatch", batch("hrcs_entityctrl$update", noType)));
        assertEquals(300, code("processOrderDataBatch", batch("hrcs_entityctrl$delete")));
    }
}
