/*
 * Checks the overseas and multi-industry label services through the dispatcher against two plain
 * tables seeded once for the class. Employees map to persons, and each person's prior work rows
 * carry a current-version flag, an abroad flag and a trade; the expected pks below follow from
 * which of those rows are current.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LabelFeatureServicesTest extends ServiceTestSupport {

    @BeforeAll
    static void createTables() {
        DBRoute hr = DBRoute.of("hr");
        // Dropping first lets the class run again on a database that still holds these tables from
        // an earlier run.
        DB.execute(hr, "drop table if exists t_hrpi_employee");
        DB.execute(hr, "drop table if exists t_hrpi_preworkexp");
        DB.execute(hr, "create table t_hrpi_employee (fid bigint, fpersonid bigint)");
        DB.execute(hr, "create table t_hrpi_preworkexp (fpersonid bigint, fiscurrentversion varchar(1), "
                + "fisabroadbackground varchar(1), ftradeid bigint)");
        for (long emp = 1; emp <= 3; emp++) {
            // Employees 1, 2 and 3 get persons 10, 20 and 30.
            DB.execute(hr, "insert into t_hrpi_employee values (?, ?)", emp, emp * 10);
        }
        // person 10: abroad once, one trade; person 20: two trades, not abroad; person 30: abroad
        // but only in an old version, two trades of which one in an old version
        DB.execute(hr, "insert into t_hrpi_preworkexp values (10, '1', '1', 100)");
        // This repeats trade 100 for person 10, so employee 1 is left out of the multi-industry
        // match only if distinct trades are counted rather than rows.
        DB.execute(hr, "insert into t_hrpi_preworkexp values (10, '1', '0', 100)");
        DB.execute(hr, "insert into t_hrpi_preworkexp values (20, '1', '0', 100)");
        DB.execute(hr, "insert into t_hrpi_preworkexp values (20, '1', '0', 200)");
        DB.execute(hr, "insert into t_hrpi_preworkexp values (30, '0', '1', 100)");
        DB.execute(hr, "insert into t_hrpi_preworkexp values (30, '1', '0', 200)");
    }

    @Test
    void overseasBackgroundMatchesCurrentAbroadExperienceOnly() {
        // Employee 1 (person 10) has a current abroad row. Employee 3's abroad row is not current,
        // and employee 2 has no abroad row.
        List<Object> pks = call("LabelOverseasService", "findMatchPks", "hrpi_employee", null, null, Arrays.<Object>asList(1L, 2L, 3L));
        assertEquals(Collections.singletonList(1L), pks);
    }

    @Test
    void multiIndustryMatchesMoreThanOneCurrentTrade() {
        // Employee 2 has current trades 100 and 200. Employee 3's trade 100 sits in a non-current
        // row, which leaves it one current trade.
        List<Object> pks = call("LabelMultiIndustryService", "findMatchPks", "hrpi_employee", null, null, Arrays.<Object>asList(1L, 2L, 3L));
        assertEquals(Collections.singletonList(2L), pks);
    }

    @Test
    void emptyPkListMatchesNothingWithoutQuery() {
        assertTrue(((List<?>) call("LabelOverseasService", "findMatchPks", null, null, null, Collections.emptyList())).isEmpty());
        assertTrue(((List<?>) call("LabelMultiIndustryService", "findMatchPks", null, null, null, null)).isEmpty());
    }

    @Test
    void labelValuesNameEachPk() {
        Map<Object, String> values = call("LabelMultiIndustryService", "getLabelValues", null, null, null, Arrays.<Object>asList(7L, 8L));
        assertEquals(new HashSet<>(Arrays.asList("name7", "name8")), new HashSet<>(values.values()));
    }
}
