/*
 * Tests the prompt service, which picks prompt texts configured per entity and control key and can
 * filter them by a condition checked against a data model. Five prompts are seeded before each
 * test: three on the person name control (plain, disabled, and conditional on age >= 18), one on
 * the person phone control and one on the job name control. The tests compare the condition-free
 * lookup with the model-checked ones, the per-entity map forms, placeholder substitution, and
 * reads by id, number and id list.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HRCSServiceTest extends ServiceTestSupport {

    /**
     * Primary keys of P1 and P5, kept for the tests that look prompts up by id.
     */
    private long p1;
    private long p5;

    /**
     * Runs before each test, so every test sees the same five prompts.
     */
    @BeforeEach
    void seedPrompts() {
        p1 = (Long) save("hrcs_prompt", "number", "P1", "entity", "hrpi_person", "controlkey", "name", "enable", "1",
                "content", "Name of ${name}", "htmlcontent", "<b>Name</b>").getPkValue();
        save("hrcs_prompt", "number", "P2", "entity", "hrpi_person", "controlkey", "name", "enable", "0", "content", "off");
        // P3 applies only when the model's age field compares as at least condvalue 18.
        save("hrcs_prompt", "number", "P3", "entity", "hrpi_person", "controlkey", "name", "enable", "1",
                "content", "Adult ${age}", "condfield", "age", "condcompare", ">=", "condvalue", "18");
        save("hrcs_prompt", "number", "P4", "entity", "hrpi_person", "controlkey", "phone", "enable", "1", "content", "Phone");
        p5 = (Long) save("hrcs_prompt", "number", "P5", "entity", "hrpi_job", "controlkey", "name", "enable", "1",
                "content", "Job ${name}").getPkValue();
    }

    /**
     * Builds an unsaved person model whose name and age feed both the condition check and the
     * ${name} and ${age} placeholders.
     */
    private static DynamicObject person(String name, long age) {
        DynamicObject person = BusinessDataServiceHelper.newDynamicObject("hrpi_person");
        person.set("name", name);
        person.set("age", age);
        return person;
    }

    @Test
    void controlPromptsAreTheEnabledOnesWhateverTheCondition() {
        // promptServiceHelper returns P1 and P3 without evaluating P3's condition, skips disabled
        // P2, and gives an empty list for a control with no prompts.
        assertEquals(Arrays.asList("Name of ${name}", "Adult ${age}"), call("IHRCSService", "promptServiceHelper", "hrpi_person", "name"));
        assertEquals(Collections.emptyList(), call("IHRCSService", "promptServiceHelper", "hrpi_person", "other"));
    }

    @Test
    void conditionOfAPromptIsMatchedAgainstTheDataModel() {
        assertEquals(Arrays.asList("Name of ${name}", "Adult ${age}"), call("IHRCSService", "queryPromptContent", "hrpi_person", "name", person("Ann", 30)));
        // Bob is 12, so the age >= 18 condition drops P3.
        assertEquals(Collections.singletonList("Name of ${name}"), call("IHRCSService", "queryPromptContent", "hrpi_person", "name", person("Bob", 12)));
        // With a null model the conditional prompt is dropped too, leaving only P1.
        assertEquals(Collections.singletonList("Name of ${name}"), call("IHRCSService", "queryPromptContent", "hrpi_person", "name", null));
        Map<Long, String> byId = call("IHRCSService", "queryPromptIdAndContent", "hrpi_person", "name", person("Bob", 12));
        assertEquals(Collections.singletonMap(p1, "Name of ${name}"), byId);
        // Placeholders are filled from the model: ${name} with Ann and ${age} with 30.
        assertEquals(Arrays.asList("Name of Ann", "Adult 30"), call("IHRCSService", "queryPromptForString", "hrpi_person", "name", person("Ann", 30)));
    }

    @Test
    void mapFormsAnswerPerEntityAndControl() {
        // The control none has no prompt; the result is still expected to hold an empty set for
        // it, not a missing key.
        Map<String, Set<String>> controls = Map.of("hrpi_person", Set.of("name", "phone", "none"), "hrpi_job", Set.of("name"));
        DynamicObject job = BusinessDataServiceHelper.newDynamicObject("hrpi_job");
        job.set("name", "Clerk");
        Map<String, DynamicObject> models = Map.of("hrpi_person", person("Bob", 12), "hrpi_job", job);
        Map<String, Map<String, Set<String>>> contents = call("IHRCSService", "queryPromptContent", controls, models);
        assertEquals(Set.of("Name of ${name}"), contents.get("hrpi_person").get("name"));
        assertEquals(Set.of("Phone"), contents.get("hrpi_person").get("phone"));
        assertTrue(contents.get("hrpi_person").get("none").isEmpty());
        // Each entity is resolved against its own model, so the job prompt reads Clerk while the
        // person prompt reads Bob.
        Map<String, Map<String, Set<String>>> strings = call("IHRCSService", "queryPromptForString", controls, models);
        assertEquals(Set.of("Name of Bob"), strings.get("hrpi_person").get("name"));
        assertEquals(Set.of("Job Clerk"), strings.get("hrpi_job").get("name"));
    }

    @Test
    void promptRecordsAreReadByIdNumberAndIds() {
        assertEquals("P1", ((DynamicObject) call("IHRCSService", "getPromptContent", p1)).getString("number"));
        assertTrue((Boolean) call("IHRCSService", "isExists", p1));
        assertFalse((Boolean) call("IHRCSService", "isExists", 42L));
        assertEquals(p5, ((DynamicObject) call("IHRCSService", "getPrompt", "P5")).getLong("id"));
        assertNull(call("IHRCSService", "getPrompt", "P9"));
        // Unknown id 42 is skipped, so only two records come back.
        DynamicObject[] prompts = call("IHRCSService", "getPrompts", Arrays.asList(p1, p5, 42L));
        assertEquals(2, prompts.length);
        assertEquals("Job ${name}", call("IHRCSService", "getContent", p5));
        assertNull(call("IHRCSService", "getContent", 42L));
        assertEquals(Map.of("content", "Name of ${name}", "htmlcontent", "<b>Name</b>"), call("IHRCSService", "getContentAndHtml", p1));
        // An unknown id yields an empty map here, whereas getContent yields null.
        assertTrue(((Map<?, ?>) call("IHRCSService", "getContentAndHtml", 42L)).isEmpty());
    }

    @Test
    void testMethodsAsWritten() {
        assertEquals("2021-12-29", call("IHRCSService", "testDiyVar", "1"));
        assertEquals("", call("IHRCSService", "testDiyVar", "2"));
        assertEquals("", call("IHRCSService", "testDiyVar", (Object) null));
        assertNull(call("IHRCSService", "testTask", person("Ann", 1)));
    }
}
