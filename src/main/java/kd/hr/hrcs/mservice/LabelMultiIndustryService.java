/*
 * Finds which of the given employee ids have current-version prior work experience in more than
 * one distinct trade, by running one parameterized SQL query on the hr route.
 */
package kd.hr.hrcs.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.hr.hbp.common.util.HRDBUtil;

/**
 * 人员多行业特征外部接口实现类
 */
public class LabelMultiIndustryService {


    /**
     * 查询符合条件的匹配pkIds
     *
     * @param mainEntityNumber  主实体
     * @param labelObject       特征实体
     * @param labelValue        自定义参数
     * @param pkList            待匹配的人员id
     * @return      返回id
     */
    public List<Object> findMatchPks(String mainEntityNumber, DynamicObject labelObject, DynamicObject labelValue, List<Object> pkList){
        List<Object> resultList = new ArrayList<>(16);
        // Null or empty input returns an empty list without touching the database, which also
        // avoids an empty IN () clause.
        if (pkList == null || pkList.size() == 0) {
            return resultList;
        }

        // 人员id占位符的拼接
        List<String> placeholderList = new ArrayList<>(16);
        // One placeholder per id, bound in order from pkList.toArray(), so three ids yield
        // "?,?,?"; a duplicate id only repeats a placeholder, and the GROUP BY still returns that
        // employee once.
        pkList.forEach(item -> placeholderList.add("?"));
        String idPlaceholders = String.join(",", placeholderList);

        // Joins employees to prior work experience by person and counts distinct trades per
        // employee; only counts of two or more pass the HAVING clause.
        String selectSql = "select emp.fid,count(distinct pexp.ftradeid) as cnt from t_hrpi_employee emp, t_hrpi_preworkexp pexp " +
                "where emp.fpersonid = pexp.fpersonid and pexp.fiscurrentversion = '1' and emp.fid in ("+ idPlaceholders +") " +
                "group by emp.fid having count(distinct pexp.ftradeid) > 1";

        try (DataSet dataSet = HRDBUtil.queryDataSet("hrcslabelmultiindustry", DBRoute.of("hr"), selectSql, pkList.toArray())) {
            for (final Row row : dataSet) {
                resultList.add(row.getLong("fid"));
            }
        }

        return resultList;
    }


    /**
     * 查询值
     *
     * @param mainEntityNumber  主实体
     * @param labelObject       特征实体
     * @param labelValue        自定义参数
     * @param pkList            人员id(并未用于查询)
     * @return 返回结果K-V
     */
    public Map<Object, String> getLabelValues(String mainEntityNumber, DynamicObject labelObject, DynamicObject labelValue, List<Object> pkList){

        Map<Object, String> labelResult = new HashMap<>(16);

        for (Object pk : pkList) {
            labelResult.put(pk, "name"+pk);
        }

        return labelResult;
    }
}
