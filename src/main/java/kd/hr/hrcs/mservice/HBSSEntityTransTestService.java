/*
 * Two batch entry points take a map from keys of the form entityNumber$type to lists of ids or
 * records. Each answers with a responseCode of 200 or 300 and an errorMsg. testExceptionData
 * visits every key and, by type, checks insert ids with existId or logs update and delete entries.
 * processOrderDataBatch acts only on hrcs_entityctrl keys: insert and update load the records, log
 * their entryentity rows and pass their keys to UpdateRankingList, while delete goes to
 * deleteOrderUpdateRankingList. Any exception inside the loop becomes a 300 response carrying its
 * message.
 */
package kd.hr.hrcs.mservice;

import com.google.common.base.Objects;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.mservice.api.IHBSSEntityTransTestService;

/**
  * @Description 实体加载测试
 */
public class HBSSEntityTransTestService implements IHBSSEntityTransTestService {

    private static final Log LOGGER = LogFactory.getLog(HBSSEntityTransTestService.class);

    /**
     * Values stored under responseCode: SUCCESS when the loop finishes, FAILURE on an exception or
     * when an insert id fails existId.
     */
    private static final int SUCCESS = 200;
    private static final int FAILURE = 300;
    private static final String RESPONSE_CODE = "responseCode";
    private static final String RESPONSE_DESC = "responseDesc";
    private static final String ERROR_MSG = "errorMsg";
    /**
     * Keys are split on this character, which is escaped in the regex because a bare $ means end
     * of input.
     */
    private static final String SEPARATOR = "$";

    private static final String ORDER_ENTITY_NUMBER = "hrcs_entityctrl";


    @Override
    public Map<String, Object> testExceptionData(Map<String, List<Object>> map) {

        //返回结果
        Map<String, Object> resultMap = new HashMap<>();

        // The try surrounds the whole loop, so one bad key stops all later keys and yields a 300.
        try {

            for (Map.Entry<String, List<Object>> entry : map.entrySet()) {

                String key = entry.getKey();
                List<Object> idList = entry.getValue();

                // Empty keys and keys without $ are skipped silently.
                if (HRStringUtils.isNotEmpty(key) && key.contains(SEPARATOR)) {

                    // Splitting entity$insert gives [entity, insert]. A key such as entity$ gives
                    // a single element, so reading index 1 throws and the call answers 300. A key
                    // such as $insert gives an empty entity number and is skipped.
                    String[] entityNumberAndType = key.split("\\" + SEPARATOR);

                    String entityNumber = entityNumberAndType[0];
                    String type = entityNumberAndType[1];

                    //空判断
                    if (HRStringUtils.isEmpty(entityNumber) || HRStringUtils.isEmpty(type)) {
                        continue;
                    }

                    /*
                     *
                     * @Description 新增导入
                     */
                    if (Objects.equal(type, "insert")) {

                        // The first id that fails existId ends the call with a 300 response, and
                        // later keys are not visited.
                        for (Object id : idList) {
                            if (!existId(id)) {

                                resultMap.put(RESPONSE_CODE, FAILURE);
                                resultMap.put(ERROR_MSG, "id no exist!");
                                resultMap.put(RESPONSE_DESC, " maybe id");

                                return resultMap;
                            }
                        }
                    }

                    /*
                     *
                     * @Description 修改导入
                     */
                    else if (Objects.equal(type, "update")) {

                        for (Object id : idList) {
                            // Entries under update must be DynamicObject instances; otherwise the
                            // cast throws and the call answers 300.
                            LOGGER.info(((DynamicObject)id).getString("id"));

                        }

                    } else if (Objects.equal(type, "delete")) {

                        LOGGER.info("success!");
                    }

                }
            }
        }catch (Exception e){
            resultMap.put(RESPONSE_CODE,FAILURE);
            resultMap.put(ERROR_MSG, e.getMessage());
            return resultMap;
        }

        resultMap.put(RESPONSE_CODE, SUCCESS);
        // On success errorMsg is present but null; responseDesc is set only on the insert failure
        // path.
        resultMap.put(ERROR_MSG, null);

        return resultMap;
    }

    private boolean existId(Object id) {
        return false;
    }


    @Override
    public Map<String, Object> processOrderDataBatch(Map<String, List<Object>> map) {

        //返回结果
        Map<String, Object> resultMap = new HashMap<>();

        try {

            for (Map.Entry<String, List<Object>> entry : map.entrySet()) {

                String key = entry.getKey();
                List<Object> idList = entry.getValue();

                if (HRStringUtils.isNotEmpty(key) && key.contains(SEPARATOR)) {

                    String[] entityNumberAndType = key.split("\\" + SEPARATOR);

                    String entityNumber = entityNumberAndType[0];
                    // Only hrcs_entityctrl keys are handled, so a map with none of them still
                    // returns 200.
                    if (!Objects.equal(entityNumber, ORDER_ENTITY_NUMBER)) {
                        continue;
                    }
                    String type = entityNumberAndType[1];

                    //空判断
                    if (HRStringUtils.isEmpty(type)) {
                        continue;
                    }

                    /*
                     *
                     * @Description 新增导入
                     */
                    if (Objects.equal(type, "insert") || Objects.equal(type, "update")) {

                        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                        // Here the list holds primary key values, which are loaded with the
                        // entity's metadata.
                        DynamicObject[] dys = BusinessDataServiceHelper.load(idList.toArray(new Object[idList.size()]), dataEntityType);
                        for (DynamicObject dy : dys) {

                            //分录
                            DynamicObjectCollection dyDetailCollection = (DynamicObjectCollection) dy.get("entryentity");

                            // The log line is info: followed by propkey and propname pairs ended
                            // by |, for example info:k1n1|k2n2|total: for two entry rows.
                            StringBuilder buf = new StringBuilder("info:");
                            for (DynamicObject dyDetail : dyDetailCollection){
                                String propkey = (String) dyDetail.get("propkey");
                                String propname = (String)dyDetail.get("propname");
                                buf.append(propkey);
                                buf.append(propname);
                                buf.append("|");
                            }
                            buf.append("total:");

                            LOGGER.info(buf.toString());

                            //订单id
                            Object orderPkValue = dy.getPkValue();

                            //创建时间
                            Date createtime = (Date) dy.get("createtime");

                            //实体类型id
                            DynamicObject entityTypeDyn = (DynamicObject) dy.get("entitytype");
                            // entitytype is dereferenced directly, so a record without it throws
                            // and the call answers 300.
                            Object entityTypePkValue = entityTypeDyn.getPkValue();

                            double total = 0;

                            //更新排行榜
                            UpdateRankingList(orderPkValue, entityTypePkValue, createtime, total);

                        }

                    } else if (Objects.equal(type, "delete")) {

                        // On delete the list is read as DynamicObject elements, unlike insert and
                        // update, which pass it to load; an empty list makes get(0) throw.
                        deleteOrderUpdateRankingList(idList);
                        LOGGER.info(((DynamicObject)idList.get(0)).getString("id"));
                    }

                }
            }
        }catch (Exception e){
            resultMap.put(RESPONSE_CODE,FAILURE);
            resultMap.put(ERROR_MSG, e.getMessage());

            return resultMap;
        }

        resultMap.put(RESPONSE_CODE, SUCCESS);
        resultMap.put(ERROR_MSG, null);

        return resultMap;
    }

    /**
     * Only logs the order key, the entitytype key and total, joined by |.
     */
    private void UpdateRankingList(Object orderPkValue, Object entityTypePkValue, Date createtime, double total) {

        LOGGER.info(orderPkValue.toString() + "|" + entityTypePkValue + "|" + total);
    }

    /**
     * Only logs the size of the list.
     */
    private void deleteOrderUpdateRankingList(List<Object> idList) {

        LOGGER.info(idList.size() + "");

    }
}
