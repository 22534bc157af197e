/*
 * Returns the given employee ids that have at least one current-version prior work experience
 * flagged as an overseas background, using one parameterized SQL query on the hr route.
 */
package kd.hr.hrcs.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.hr.hbp.common.util.HRDBUtil;

/**
 * 人员海外背景特征外部接口实现类
 */
public class LabelOverseasService {


    public List<Object> findMatchPks(String mainEntityNumber, DynamicObject labelObject, DynamicObject labelValue, List<Object> pkList){
        List<Object> resultList = new ArrayList<>(16);
        // Null or empty input returns an empty list with no query.
        if (pkList == null || pkList.size() == 0) {
            return resultList;
        }

        // 人员id占位符的拼接
        List<String> placeholderList = new ArrayList<>(16);
        // One placeholder per id, bound in order from pkList.toArray(), so the ids never enter the
        // SQL text itself.
        pkList.forEach(item -> placeholderList.add("?"));
        String idPlaceholders = String.join(",", placeholderList);

        String selectSql = "select emp.fid,count(*) as cnt from t_hrpi_employee emp, t_hrpi_preworkexp pexp " +
                "where emp.fpersonid = pexp.fpersonid and pexp.fiscurrentversion = '1' and " +
                "pexp.fisabroadbackground = '1' and emp.fid in ("+ idPlaceholders +") " +
                "group by emp.fid having count(*) > 0";

        try (DataSet dataSet = HRDBUtil.queryDataSet("hrcslabeloverseas", DBRoute.of("hr"), selectSql, pkList.toArray())) {
            // The GROUP BY yields each matching employee once, read back from its fid column as a
            // Long.
            for (final Row row : dataSet) {
                resultList.add(row.getLong("fid"));
            }
        }
        return resultList;
    }
}
