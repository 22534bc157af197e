/*
 * Drives the transfer hooks of five services with hand-built rows. Before each test, two orgs, a
 * dimension on bos_org and a label object LO1 are stored. The row, ref and cond helpers build the
 * input, and the services convert values inside the same RowDataBean objects, which the tests read
 * back after each call. roundTrip chains packaging and validation on one row, so a value must
 * survive the trip from id to number and back.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.common.mservice.HRMServiceResult;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The transfer hooks through the dispatcher: packaging turns stored ids into numbers, validation turns them back
 * and reports what does not exist. Test entity tt_bill (src/test/resources/metadata) refers to bos_org by "org".
 */
class TransferConfigServicesTest extends ServiceTestSupport {

    /**
     * These are the service names as the dispatcher receives them; the other three services are
     * written inline.
     */
    private static final String PERM = "IHRCSPermTransferConfigService";
    private static final String LABEL = "IHRCSLabelTransferConfigService";

    /**
     * Org pks are kept as strings, the form in which rows and filter conditions hold them.
     */
    private String org;
    private String org2;
    private DynamicObject labelObject;

    @BeforeEach
    void seed() {
        org = save("bos_org", "number", "ORG-1").getPkValue().toString();
        org2 = save("bos_org", "number", "ORG-2").getPkValue().toString();
        // Dimension D1 refers to bos_org, so dimension values convert between org pks and ORG-1 or
        // ORG-2.
        save("hrcs_dimension", "number", "D1", "entitytype", "bos_org");
        // Its main entity is bos_org, so whitelisted object ids under LO1 convert against org
        // numbers.
        labelObject = save("hrcs_labelobject", "number", "LO1", "mainentity", "bos_org");
    }

    /**
     * Pairs alternate field name and value; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static RowDataBean row(Object... pairs) {
        List<FieldBean> fields = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) {
            fields.add(new FieldBean((String) pairs[i], pairs[i + 1]));
        }
        return new RowDataBean(fields);
    }

    /**
     * This is a base-data reference given only by its number; ref(null) is a reference whose
     * number is null.
     */
    private static List<FieldBean> ref(String number) {
        return Collections.singletonList(new FieldBean("number", number));
    }

    /** A condition on one field; a rule condition also names its entity. */
    private static String cond(String entity, String field, String value) {
        // cond(null, "org", "5") gives
        // {"filterRow":[{"fieldName":"org","compareType":"=","value":[{"value":"5"}]}]}. A
        // non-null entity adds "entityNumber":"tt_bill", ahead of fieldName. The value goes in
        // unescaped.
        return "{\"filterRow\":[{" + (entity == null ? "" : "\"entityNumber\":\"" + entity + "\",") + "\"fieldName\":\"" + field
                + "\",\"compareType\":\"=\",\"value\":[{\"value\":\"" + value + "\"}]}]}";
    }

    /**
     * Reads back the first value of the first condition; the field must hold the condition as a
     * JSON string.
     */
    private static Object condValue(RowDataBean row, String field) {
        return JSON.parseObject((String) row.getFieldValue(field)).getJSONArray("filterRow").getJSONObject(0)
                .getJSONArray("value").getJSONObject(0).get("value");
    }

    private static HRMServiceResult pack(String service, String entity, RowDataBean... rows) {
        // Nulls fill the trailing arguments the hooks take: one for packaging, two for validation.
        return call(service, "specialFieldPackaging", entity, Arrays.asList(rows), null);
    }

    private static HRMServiceResult check(String service, String entity, RowDataBean... rows) {
        return call(service, "validationConversionData", entity, Arrays.asList(rows), null, null);
    }

    /** Packages the row (the value becomes the number), then validates it (the value is the id again). */
    private static void roundTrip(String service, String entity, RowDataBean row, Supplier<Object> value, String number, String id) {
        // The value is read again after each call because the services change the row in place;
        // the supplier points into whichever row or entry holds the converted field.
        pack(service, entity, row);
        assertEquals(number, value.get());
        HRMServiceResult result = check(service, entity, row);
        assertEquals(id, value.get());
        assertTrue(result.isSuccess());
        assertEquals(Collections.emptyList(), row.getErrPromptList());
    }

    @Test
    void permDimGroupsConvertDimensionValues() {
        RowDataBean entry = row("dimension", ref("D1"), "dimvalue", org);
        // The value lives in the entry, so the supplier reads the entry rather than the header.
        // hrcs_dynaschdimgrp below keeps the same kind of entry under dimvalentry.
        roundTrip(PERM, "hrcs_roledimgrp", row("entry", Collections.singletonList(entry)), () -> entry.getFieldValue("dimvalue"), "ORG-1", org);
        RowDataBean valEntry = row("dimension", ref("D1"), "dimvalue", org2);
        roundTrip(PERM, "hrcs_dynaschdimgrp", row("dimvalentry", Collections.singletonList(valEntry)),
                () -> valEntry.getFieldValue("dimvalue"), "ORG-2", org2);
    }

    @Test
    void dataRulesConvertPerFilterEntity() {
        // The filter field may be written "org.id" and still converts. The second row has no
        // entitynum, so its condition has no entity to resolve against and keeps the pk through
        // packing.
        RowDataBean rule = row("entitynum", ref("tt_bill"), "rule", cond(null, "org.id", org));
        RowDataBean noEntity = row("rule", cond(null, "org", org));
        pack(PERM, "hrcs_datarule", rule, noEntity);
        assertEquals("ORG-1", condValue(rule, "rule"));
        assertEquals(org, condValue(noEntity, "rule"));
        assertTrue(check(PERM, "hrcs_datarule", rule, noEntity).isSuccess());
        assertEquals(org, condValue(rule, "rule"));
        // an empty entity or number joins the rows without one
        RowDataBean emptyNumber = row("entitynum", ref(null), "rule", cond(null, "org", org));
        // The first row's reference has a null number, and the second has no reference at all.
        // Both validate and keep the pk.
        assertTrue(check(PERM, "hrcs_datarule", emptyNumber, row("entitynum", null, "rule", cond(null, "org", org))).isSuccess());
        assertEquals(org, condValue(emptyNumber, "rule"));
    }

    @Test
    void dynamicSchemeConvertsRuleConditions() {
        // There is no header entity here; the condition names tt_bill itself through entityNumber.
        RowDataBean scheme = row("condition", cond("tt_bill", "org", org));
        roundTrip(PERM, "hrcs_dynascheme", scheme, () -> condValue(scheme, "condition"), "ORG-1", org);
    }

    @Test
    void activitySchemeConvertsGroupEntryConditions() {
        RowDataBean group = row("condition", cond(null, "org", org));
        // The entity comes from the header's bizobj, while the conditions sit in group entries.
        roundTrip("IActivitySchemeTransferConfigService", "hrcs_activityscheme",
                row("bizobj", ref("tt_bill"), "groupentry", Collections.singletonList(group)), () -> condValue(group, "condition"), "ORG-1", org);
    }

    @Test
    void contractVariablesConvertFilterConditions() {
        RowDataBean config = row("sonentity", ref("tt_bill"), "rule", cond(null, "org", org));
        roundTrip("IHRCSContractTransferConfigService", "hrcs_tplvariableconfig", config, () -> condValue(config, "rule"), "ORG-1", org);
        RowDataBean emptyNumber = row("sonentity", ref(null), "rule", cond(null, "org", org));
        // With a null entity number the value stays the pk both ways, so the expected "number" is
        // the pk itself.
        roundTrip("IHRCSContractTransferConfigService", "hrcs_tplvariableconfig", emptyNumber, () -> condValue(emptyNumber, "rule"), org, org);
        // common variables filter on template variable nodes, whose creator refers to bos_user
        DynamicObject creator = save("bos_user", "number", "U1");
        String user = creator.getPkValue().toString();
        save("hrcs_tplvariableconfig", "number", "N1", "creator", creator);
        RowDataBean variable = row("filtercondition", cond(null, "creator", user));
        // The value converts between the user pk and U1, the number of the user saved above.
        roundTrip("IHRCSContractTransferConfigService", "hrcs_commonvariable", variable, () -> condValue(variable, "filtercondition"), "U1", user);
    }

    @Test
    void labelObjectsAndRulesConvertConditions() {
        RowDataBean object = row("condition", cond("tt_bill", "org", org));
        roundTrip(LABEL, "hrcs_labelobject", object, () -> condValue(object, "condition"), "ORG-1", org);
        RowDataBean rule = row("conditions", cond("tt_bill", "org", org));
        roundTrip(LABEL, "hrcs_labelpolicyrule", rule, () -> condValue(rule, "conditions"), "ORG-1", org);
    }

    @Test
    void entityRelationsConvertObjectFields() {
        // F1 belongs to LO1, the label object that the relation row names.
        String field = save("hrcs_lblobjectfield", "number", "F1", "labelobjectid", labelObject).getPkValue().toString();
        RowDataBean entry = row("lblobjectfield", field);
        roundTrip(LABEL, "hrcs_lblentityrelation", row("labelobject", ref("LO1"), "entryentity", Collections.singletonList(entry)),
                () -> entry.getFieldValue("lblobjectfield"), "F1", field);
    }

    @Test
    void strategyFiltersConvertWhitelistedObjects() {
        RowDataBean filter = row("labelobject", ref("LO1"), "objids", org + "," + org2);
        // A comma-joined list converts element by element and keeps its order.
        roundTrip(LABEL, "hrcs_lblstrategyfilter", filter, () -> filter.getFieldValue("objids"), "ORG-1,ORG-2", org + "," + org2);
    }

    @Test
    void importTemplatesConvertDefaultValues() {
        RowDataBean entry = row("fieldkey", "org", "defaultvalue", org);
        // fieldkey points the default at the org field of tt_bill, so defaultvalue converts as an
        // org.
        roundTrip("IHIESTransferConfigService", "hies_diaetplconf", row("entity", ref("tt_bill"), "entryentity", Collections.singletonList(entry)),
                () -> entry.getFieldValue("defaultvalue"), "ORG-1", org);
    }

    @Test
    void validationReportsRowsWithValuesThatDoNotExist() {
        // Validation also accepts a value given as a number: "ORG-1" turns into the pk, while
        // "NO-ORG" stays as it is and fails the whole call.
        RowDataBean good = row("entitynum", ref("tt_bill"), "rule", cond(null, "org", "ORG-1"));
        RowDataBean bad = row("entitynum", ref("tt_bill"), "rule", cond(null, "org", "NO-ORG"));
        HRMServiceResult result = check(PERM, "hrcs_datarule", good, bad);
        assertFalse(result.isSuccess());
        assertEquals(org, condValue(good, "rule"));
        assertEquals("NO-ORG", condValue(bad, "rule"));
        assertEquals(Collections.emptyList(), good.getErrPromptList());
        // The error is filed under the row's field name, and its message contains the missing
        // value.
        assertEquals("rule", bad.getErrPromptList().get(0).getFieldName());
        assertTrue(bad.getErrPromptList().get(0).getErrMsg().contains("NO-ORG"));
        // an entry row's error is reported under its row
        RowDataBean scheme = row("bizobj", ref("tt_bill"), "groupentry", Collections.singletonList(row("condition", cond(null, "org", "NO-ORG"))));
        assertFalse(check("IActivitySchemeTransferConfigService", "hrcs_activityscheme", scheme).isSuccess());
        // The entry's error is reported once, on the header row.
        assertEquals(1, scheme.getErrPromptList().size());
        // a dimension value, a whitelisted object, a template default that does not exist
        RowDataBean dim = row("entry", Collections.singletonList(row("dimension", ref("D1"), "dimvalue", "NO-ORG")));
        assertFalse(check(PERM, "hrcs_roleexdimgrp", dim).isSuccess());
        RowDataBean filter = row("labelobject", ref("LO1"), "objids", "ORG-1,NO-ORG");
        assertFalse(check(LABEL, "hrcs_lblstrategyfilter", filter).isSuccess());
        // The known number is still converted while the unknown one is kept, so the list ends
        // partly converted.
        assertEquals(org + ",NO-ORG", filter.getFieldValue("objids"));
        RowDataBean tpl = row("entity", ref("tt_bill"), "entryentity", Collections.singletonList(row("fieldkey", "org", "defaultvalue", "NO-ORG")));
        // hies_multientry_tpl is checked here, with the same entry layout as hies_diaetplconf
        // above.
        assertFalse(check("IHIESTransferConfigService", "hies_multientry_tpl", tpl).isSuccess());
    }

    @Test
    void relationFieldsAreLookedUpWithinTheirObject() {
        save("hrcs_lblobjectfield", "number", "F1", "labelobjectid", labelObject);
        DynamicObject other = save("hrcs_labelobject", "number", "LO2", "mainentity", "bos_org");
        save("hrcs_lblobjectfield", "number", "F2", "labelobjectid", other);
        // F1 exists, but only under LO1. The relation names LO2, whose only field is F2, so
        // validation fails and leaves "F1" as it was.
        RowDataBean relation = row("labelobject", ref("LO2"), "lblobjectfield", "F1");
        assertFalse(check(LABEL, "hrcs_lblentityrelation", relation).isSuccess());
        assertEquals("F1", relation.getFieldValue("lblobjectfield"));
    }

    @Test
    void dynamicSchemesAloneReportConditionsOnUnknownFields() {
        // The same unknown field fails validation in a dynamic scheme but passes in a label
        // object.
        assertFalse(check(PERM, "hrcs_dynascheme", row("condition", cond("tt_bill", "nofield", "x"))).isSuccess());
        assertTrue(check(LABEL, "hrcs_labelobject", row("condition", cond("tt_bill", "nofield", "x"))).isSuccess());
    }

    @Test
    void unknownEntitiesPassThrough() {
        for (String service : Arrays.asList(PERM, LABEL, "IHRCSContractTransferConfigService", "IHIESTransferConfigService",
                "IActivitySchemeTransferConfigService")) {
            RowDataBean rule = row("rule", cond(null, "org", org));
            // None of the five services handles tt_bill. Packaging returns the same row list and
            // leaves the pk in the condition.
            HRMServiceResult packed = pack(service, "tt_bill", rule);
            assertEquals(Collections.singletonList(rule), packed.getReturnData());
            assertEquals(org, condValue(rule, "rule"));
            HRMServiceResult checked = check(service, "tt_bill", rule);
            // On validation, only the activity scheme service returns the rows; the others return
            // no data.
            if (service.startsWith("IActivity")) {
                assertEquals(Collections.singletonList(rule), checked.getReturnData());
            } else {
                assertNull(checked.getReturnData());
            }
        }
    }
}
