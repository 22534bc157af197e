/*
 * Resolves template keywords and common variables to display text taken from business data, and
 * maintains the hrcs_keywordmapping records that link template words to entity fields or customize
 * keys. Rows tied to the root entity read their field path straight from the main data. Other rows
 * first walk the hrcs_tplvariableconfig tree in getRelateEntity to load related records.
 * getFieldValue and the entryEntity/baseDataEntity recursion collect raw values, getObject2String
 * turns each into text, and setWordFieldMapValue merges several hits. The static fieldCach is
 * shared by all calls, while per-call caches are passed down the recursion.
 */
package kd.hr.hrcs.mservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.CheckVariableResp;
import kd.hr.hbp.common.model.econtract.KeyWordMappingEntryParam;
import kd.hr.hbp.common.model.econtract.KeyWordMappingParam;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.econtract.HRCSEContractServiceHelper;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSESignDBServiceServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.econtract.KeywordMappingServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.utils.HRCSListUtils;
import kd.hr.hrcs.mservice.api.IHRCSKeywordMappingService;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * hrcs关键词映射（模板变量）服务
 */
public class HRCSKeywordMappingService implements IHRCSKeywordMappingService {


    private static final Log LOGGER = LogFactory.getLog(HRCSKeywordMappingService.class);

    /**
     * Caches date and time display masks under the key of entity number, a dot and field name,
     * filled by getObject2String from HRCSEContractServiceHelper.getTimeMask. It is static, so
     * entries persist across every call and instance and are never removed, and synchronized,
     * because calls on many threads share it. An empty mask is stored too, but a later lookup
     * fetches it again, because only a non-empty cached value stops the refetch.
     */
    private static Map<String, String> fieldCach = Collections.synchronizedMap(Maps.newHashMapWithExpectedSize(16));

    /**
     * Delegates to KeywordMappingServiceHelper and passes on the row count it reports deleted for
     * this form and template id.
     */
    @Override
    public int deleteKeywordMapping(String formNumber, Long contempDyId) {
        return KeywordMappingServiceHelper.deleteKeywordMapping(formNumber, contempDyId);
    }

    /**
     * Plain delegate: whatever record the helper finds for the form and template id is returned
     * unchanged, null included.
     */
    @Override
    public DynamicObject selectKeywordMapping(String formNumber, Long contempDyId) {
        return KeywordMappingServiceHelper.selectKeywordMapping(formNumber, contempDyId);
    }

    /**
     * Delegates to the helper's WithCondition lookup and returns the helper's result as is.
     */
    @Override
    public DynamicObject selectKeywordMappingWithCondition(String formNumber, Long contempDyId) {
        return KeywordMappingServiceHelper.selectKeywordMappingWithCondition(formNumber, contempDyId);
    }

    /**
     * Loads the mapping for the form and template, replaces its entryentity with the collection
     * compareKeyword builds from newFieldSet and the current rows (flag false), then updates that
     * same record. The mapping must already exist for this form and template, since its entry
     * collection is read without a check.
     */
    @Override
    public void updateKeywordMapping(Set<String> newFieldSet, String formNumber, Long contempDyId) {
        // 读取dy
        DynamicObject keywordMapping = KeywordMappingServiceHelper.loadKeywordMapping(formNumber, contempDyId);
        DynamicObjectCollection entityColl = keywordMapping.getDynamicObjectCollection("entryentity");
        // 获得筛选出新的关键字字段与原entry字段比较结果
        DynamicObjectCollection comparedEntries = KeywordMappingServiceHelper.compareKeyword(newFieldSet, entityColl, false);
        // 设置新的entry
        keywordMapping.set("entryentity", comparedEntries);
        // save
        KeywordMappingServiceHelper.update(keywordMapping);
    }

    /**
     * 模板复制时，新实体合同文本模板关联 旧实体关键字映射关系到新模板
     *
     * @param newFieldSet    树形的入参
     * @param formNumber     实体编码
     * @param contempDyId    老实体合同文本模板
     * @param contempNewId   新实体合同文本模板
     */
    @Override
    public void copyKeywordMappingFromOldToNew(Set<String> newFieldSet, String formNumber, Long contempDyId,
        Long contempNewId) {
        // Reads the source template's mapping. compareKeyword is called with true here, unlike the
        // false used by updateKeywordMapping, and its result becomes the rows of the new record.
        DynamicObject keywordMapping = KeywordMappingServiceHelper.loadKeywordMapping(formNumber, contempDyId);
        DynamicObjectCollection entityColl = keywordMapping.getDynamicObjectCollection("entryentity");
        // 获得筛选出新的关键字字段与原entry字段比较结果
        DynamicObjectCollection comparedEntries = KeywordMappingServiceHelper.compareKeyword(newFieldSet, entityColl, true);
        // 设置新的dy
        DynamicObject newDy = new DynamicObject(keywordMapping.getDynamicObjectType());
        // 拷贝dy
        HRDynamicObjectUtils.copy(keywordMapping, newDy);
        // 设置信息
        newDy.set("entryentity", comparedEntries);
        // contempid and id are set after the copy, so the saved record points at the new template
        // and carries its own freshly generated global id rather than the values the copy brought
        // over. The entry collection is likewise replaced after copying.
        newDy.set("contempid", contempNewId);
        newDy.set("id", DBServiceHelper.genGlobalLongId());
        // 保存
        KeywordMappingServiceHelper.saveOne(newDy);
    }

    /**
     * Returns null, not an empty map, when no mapping record is given; otherwise the helper builds
     * the map from the record's entry rows.
     */
    @Override
    public Map<String, String> getEntitySelectFieldMap(DynamicObject dynamicObject) {
        Map<String, String> map = null;
        if (!Objects.isNull(dynamicObject)) {
            DynamicObjectCollection dyColl = dynamicObject.getDynamicObjectCollection("entryentity");
            map = KeywordMappingServiceHelper.getMapFromKeywordMapping(dyColl);
        }
        return map;
    }

    /**
     * Collects word fields that still lack an entity field: rows with an empty entityfield whose
     * iscustomize is not "1". Returns null when no mapping record exists and an empty list when
     * every row is set, so callers must tell the two results apart.
     */
    @Override
    public List<String> checkKeywordMapping(String formNumber, Long contempDyId) {
        List<String> list = null;
        DynamicObject keywordMapping = KeywordMappingServiceHelper.selectKeywordMapping(formNumber, contempDyId);
        if (!Objects.isNull(keywordMapping)) {
            list = Lists.newArrayListWithExpectedSize(10);
            DynamicObjectCollection collection = keywordMapping.getDynamicObjectCollection("entryentity");
            for (DynamicObject dy : collection) {
                String wordField = dy.getString("wordfield");
                String entityField = dy.getString("entityfield");
                String isCustomize = dy.getString("iscustomize");
                if (HRStringUtils.isEmpty(entityField) && !HRStringUtils.equals("1", isCustomize)) { // 非自定义关键字未设置关联实体字段时，认为是未检查的
                    list.add(wordField);
                }
            }
        }
        return list;
    }

    /**
     * Always returns null; callers get no map from this method.
     */
    @Override
    @Deprecated
    public Map<String, String> getMapFromKeywordMappingConfig() {
        return null;
    }

    /**
     * 生成关键字映射Map
     *
     * @param dyList 主数据
     * @param keywordMappingDyColl 关键字映射
     * @return keyWordReplacedMap
     */
    @Override
    public Map<String, String> getRealReplacedMap(List<DynamicObject> dyList, DynamicObjectCollection keywordMappingDyColl) {
        Map<String, String> map = Maps.newHashMapWithExpectedSize(keywordMappingDyColl.size());
        // Each mapping row takes its value from the first object in dyList whose entity type name
        // equals the row's entitynumber; later objects of the same type are skipped by the break.
        // A row whose entity matches no object gets no key at all, rather than an empty value.
        for (DynamicObject keywordDy : keywordMappingDyColl) {
            String wordField = keywordDy.getString("wordfield");
            String entityNumber = keywordDy.getString("entitynumber");
            String entityField = keywordDy.getString("entityfield");
            for (DynamicObject dy : dyList) {
                String entityNumberByDy = dy.getDataEntityType().getName();
                if (HRStringUtils.equals(entityNumber, entityNumberByDy)) {
                    String valueStr = transFieldTypeToStr(dy, entityField);
                    map.put(wordField, valueStr);
                    break;
                }
            }
        }
        LOGGER.info("关键字map" + map);
        return map;
    }

    /**
     * 字段类型转字符串
     *
     * @param dy dy
     * @param entityField entityField
     * @return String
     */
    private String transFieldTypeToStr(DynamicObject dy, String entityField) {
        // 单值类型字段
        Object fieldValue = dy.get(entityField);
        // Picks a text form by the runtime type of the raw value: a reference object shows name,
        // else billno, else id; dates use a fixed yyyy-MM-dd; locale values use the current
        // locale; booleans and integers use toString. Any remaining type is cast to String, and a
        // null or the literal "null" ends as an empty string.
        String fieldValueStr = "";
        if (fieldValue instanceof DynamicObject) {
            DynamicObject dyn = (DynamicObject) fieldValue;
            if (dyn.containsProperty("name")) {
                fieldValueStr = dyn.getString("name");
            } else if (dyn.containsProperty("billno")) {
                fieldValueStr = dyn.getString("billno");
            } else if (dyn.containsProperty("id")) {
                fieldValueStr = dyn.getString("id");
            }
        } else if (fieldValue instanceof DynamicObjectCollection) {
            fieldValueStr = fieldValue.toString();
        } else if (fieldValue instanceof Date) {
            fieldValueStr = HRDateTimeUtils.format((Date) fieldValue, "yyyy-MM-dd");
        } else if (fieldValue instanceof OrmLocaleValue) {
            fieldValueStr = ((OrmLocaleValue) (fieldValue)).getLocaleValue();
        } else if (fieldValue instanceof Boolean) {
            fieldValueStr = Boolean.toString((Boolean) fieldValue);
        } else if (fieldValue instanceof Integer) {
            fieldValueStr = ((Integer) fieldValue).toString();
        } else if (fieldValue instanceof Long) {
            fieldValueStr = ((Long) fieldValue).toString();
        } else if (fieldValue instanceof BigDecimal) {
            // Rounds to two places with HALF_DOWN and then drops trailing zeros: 12.345 becomes
            // 12.34, 10.50 becomes 10.5 and 100.00 becomes 100. toPlainString matters here,
            // because stripTrailingZeros alone would leave 100 in the form 1E+2.
            fieldValueStr = ((BigDecimal) fieldValue).setScale(2, RoundingMode.HALF_DOWN).stripTrailingZeros().toPlainString();
        } else {
            fieldValueStr = (String) fieldValue;
        }
        if (null == fieldValueStr || "null".equals(fieldValueStr)) {
            fieldValueStr = "";
        }

        // 多选框字段处理
        DynamicProperty property = null;
        // Combo fields hold stored item values separated by commas. Each non-blank item is swapped
        // for its localized item name, and items with no match are kept as they are; for example
        // "A,,B" with items A named Red and B named Blue gives "Red,Blue". Any failure here is
        // logged and the unmapped text from above is returned.
        try {
            property = dy.getDynamicObjectType().getProperty(entityField);
            if (property instanceof ComboProp) {
                ComboProp comboProp = (ComboProp) property;
                if (HRStringUtils.isNotBlank(fieldValueStr)) {
                    List<String> checkItemList = Arrays.stream(fieldValueStr.split(","))
                        .filter(item -> HRStringUtils.isNotBlank(item)).collect(Collectors.toList());
                    Map<String, String> comboMap = new HashMap<>(comboProp.getComboItems().size());
                    for (ValueMapItem comboItem : comboProp.getComboItems()) {
                        comboMap.put(comboItem.getValue(), comboItem.getName().getLocaleValue());
                    }
                    checkItemList = checkItemList.stream().map(item -> comboMap.getOrDefault(item, item))
                        .collect(Collectors.toList());
                    fieldValueStr = String.join(",", checkItemList);
                }
            }
        } catch (Exception exception) {
            LOGGER.error("transFieldTypeToStr exception:", exception);
            if (property != null) {
                LOGGER.info("transFieldTypeToStr exception:{}", property.getClass().getName());
            }
        }
        return fieldValueStr;
    }

    /**
     * 实体字段映射
     *
     * @param dyList 主数据
     * @param keywordMappingDyColl 关键字映射
     * @param map 映射
     * @param paramsMap 相同变量替换配置
     * @param mainentity 主实体
     */
    private void processEntityFieldMapping(List<DynamicObject> dyList, DynamicObjectCollection keywordMappingDyColl,
        Map<String, String> map, Map<String, Object> paramsMap, String mainentity) {
        // 将相关entity存储在集合，防止重复查询，通过关联关系从主实体找到lastEntityId的嵌套尾数据；
        HashMap<Long, String> cachEntityFieldMap = Maps.newHashMapWithExpectedSize(16);
        // Both caches live only for this call and are shared by every mapping row in the loop, so
        // rows that reach the same config node reuse the select field list built for it instead of
        // rebuilding it.
        HashMap<Long, List<DynamicObject>> cachEntityDynamicObjects = Maps.newHashMapWithExpectedSize(16);
        // 1.把关联关系的entity的字符串 转成对象
        Map<Long, List<DynamicObject>> groupTplConfigByParentId = KeywordMappingServiceHelper.groupTplvariableByParentId();
        // groupTplvariableByParentId supplies the config tree as child nodes grouped by parent id,
        // which getRelateEntity walks from the root downwards for every related-entity row.
        Map<Long, String> entityIdFilterConditionMap = KeywordMappingServiceHelper.getEntityIdFilterConditionMap(keywordMappingDyColl);

        // 2.获取主实体数据（根据主实体id生成map，传参的map也保存了主实体id） --构建map格式
        for (DynamicObject keywordDy : keywordMappingDyColl) {
            String wordField = keywordDy.getString("wordfield");
            String entityNumber = keywordDy.getString("entitynumber");
            // Rows with an empty entitynumber get no key at all from this loop, so they are absent
            // from the returned map rather than mapped to an empty string.
            if (HRStringUtils.isEmpty(entityNumber)) {
                continue;
            }
            Long relateEntityId = keywordDy.getLong("relateentityid");
            String entityField = keywordDy.getString("entityfield");
            String filterCondition = keywordDy.getString("filtercondition");
            // The language is read from the multlang column and handed to getObject2String
            // unchanged; unlike the common-variable path, a value of "1" is not turned into the
            // request language here.
            String multilang = keywordDy.getString("multlang");

            ArrayList<String> resultValues = Lists.newArrayListWithCapacity(16);
            // rootId is the id getRootId returns for the main entity and must parse as a Long. A
            // row is read straight from dyList (flag "1") when its relateentityid equals that id
            // or its entitynumber is hlcm_contractapplybase; otherwise its records are fetched
            // through the config tree first (flag "2").
            String rootId = KeywordMappingServiceHelper.getRootId(mainentity);
            // 判断是否是主实体字段还是主实体的不同实体
            if (relateEntityId.equals(Long.valueOf(rootId)) || "hlcm_contractapplybase".equals(entityNumber)) {
                getFieldMap(dyList, map, paramsMap, wordField, entityNumber, entityField, filterCondition, resultValues, "1", rootId,
                    multilang);
            } else {
                // 3.根据lastNumberById取数据
                ArrayList<DynamicObject> resultList = Lists.newArrayListWithCapacity(16);
                long start = System.currentTimeMillis();
                // getRelateEntity fills resultList with the records found at the relateentityid
                // node; when it finds none, getFieldMap stores an empty string for the word.
                getRelateEntity(dyList, Long.valueOf(rootId), relateEntityId, resultList, filterCondition, keywordMappingDyColl,
                    cachEntityFieldMap, cachEntityDynamicObjects, groupTplConfigByParentId, entityIdFilterConditionMap);
                LOGGER.info("getRelateEntity task cost: {}.", System.currentTimeMillis() - start);
                long start2 = System.currentTimeMillis();
                getFieldMap(resultList, map, paramsMap, wordField, entityNumber, entityField, filterCondition, resultValues, "2", rootId,
                    multilang);
                LOGGER.info("getFieldMap task cost: {}.", System.currentTimeMillis() - start2);
            }
        }
        // 校验完成后处理muchflag最后一个顿号
        String muchflag = map.get("muchflag");
        if (HRStringUtils.isNotEmpty(muchflag) && muchflag.contains("、")) {
            map.put("muchflag", muchflag.substring(0, muchflag.lastIndexOf("、")));
        }
    }

    /**
     * 生成关键字映射Map
     *
     * @param dyList         主数据
     * @param keywordMappingDy 关键字映射
     * @param mainentity     主实体
     * @return keyWordReplacedMap
     */
    @Override
    public Map<String, String> getKeyWordReplacedMap(List<DynamicObject> dyList, DynamicObject keywordMappingDy, String mainentity) {
        // An empty entry collection, or a record with no contempid, yields an empty map. Any
        // failure, including one raised by a helper, is logged and rethrown as KDBizException
        // carrying only the original message.
        try {
            long start = System.currentTimeMillis();
            DynamicObjectCollection keywordMappingDyColl = keywordMappingDy.getDynamicObjectCollection("entryentity");
            if (HRCollUtil.isEmpty(keywordMappingDyColl)) {
                return new HashMap<>();
            }
            //关键字 ===> 实体字段/自定义关键字
            Map<String, String> map = Maps.newHashMapWithExpectedSize(keywordMappingDyColl.size());
            // The app parameter is loaded from cache for the current org; its replaceconfig entry
            // decides in setWordFieldMapValue whether several values for one word are joined or
            // blanked.
            Map<String, Object> paramsMap = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("15NPDX/GJFOO", RequestContext.get().getOrgId())); //相同变量取值配置
            // 无映射Map时，直接返回
            Object contempid = keywordMappingDy.get("contempid");
            if (Objects.isNull(contempid)) {
                return map;
            }

            processEntityFieldMapping(dyList, keywordMappingDyColl, map, paramsMap, mainentity);
            LOGGER.info("getKeyWordReplacedMap task coast: {}.", System.currentTimeMillis() - start);
            return map;
        } catch (Exception exception) {
            LOGGER.error("getKeyWordReplacedMap error", exception);
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * Resolves by main record id only: the main object is passed as null, so the worker loads the
     * record of the scene's parent entity by this id.
     */
    @Override
    public Map<Long, String> getKeyWordRepMapWithCustom(long varMappingSceneId, long mainEntityBusiDataId, List<Long> paramIds,
        Map<String, String> customizeKVs) {
        LOGGER.info("getKeyWordRepMapWithCustom: no paramIds.varMappingSceneId={} mainEntityBusiDataId={}", varMappingSceneId,
            mainEntityBusiDataId);
        return this.getKeyWordRepMapWithCustomByDyn(varMappingSceneId, mainEntityBusiDataId, null, paramIds, customizeKVs);
    }

    /**
     * Passes a null main object, so the record is loaded by id, and forwards subEntityDyMap so
     * related-entity values can come from the supplied objects instead of a tree walk.
     */
    @Override
    public Map<Long, String> getKeyWordRepMapWithCustom(long varMappingSceneId, long mainEntityBusiDataId,
        Map<String, DynamicObject> subEntityDyMap, List<Long> paramIds, Map<String, String> customizeKVs) {
        LOGGER.info("getKeyWordRepMapWithCustom with subEntityDyMap: varMappingSceneId={} mainEntityBusiDataId={}", varMappingSceneId,
            mainEntityBusiDataId);
        return this.getKeyWordRepMapWithCustomByDyn(varMappingSceneId, mainEntityBusiDataId, null, subEntityDyMap, paramIds, customizeKVs);
    }

    /**
     * Passes 0 as the id; it is used to load a record only when mainEntityBusiDataDyn is null.
     */
    @Override
    public Map<Long, String> getKeyWordRepMapWithCustomByDyn(long varMappingSceneId, DynamicObject mainEntityBusiDataDyn,
        List<Long> paramIds, Map<String, String> customizeKVs) {
        return this.getKeyWordRepMapWithCustomByDyn(varMappingSceneId, 0, mainEntityBusiDataDyn, paramIds, customizeKVs);
    }

    /**
     * Same as the overload above, but also forwards subEntityDyMap to the private worker.
     */
    @Override
    public Map<Long, String> getKeyWordRepMapWithCustomByDyn(long varMappingSceneId, DynamicObject mainEntityBusiDataDyn,
        Map<String, DynamicObject> subEntityDyMap, List<Long> paramIds, Map<String, String> customizeKVs) {
        return this.getKeyWordRepMapWithCustomByDyn(varMappingSceneId, 0, mainEntityBusiDataDyn, subEntityDyMap, paramIds, customizeKVs);
    }

    /**
     * Resolves common variables of one scene to text keyed by variable id. Custom variables
     * (getvalueway "2") take their value from customizeKVs by custkey; the rest are read from the
     * main record, or through the config tree for related entities. Empty paramIds, no matching
     * variables or no main record each return an empty map.
     */
    @Override
    public Map<Long, String> getKeyWordRepMapWithCustomByDyn(long varMappingSceneId, long mainEntityBusiDataId,
        DynamicObject mainEntityBusiDataDyn, List<Long> paramIds, Map<String, String> customizeKVs) {
        long start = System.currentTimeMillis();
        // 1. 参数配置校验
        if (HRCollUtil.isEmpty(paramIds)) {
            LOGGER.info("getKeyWordRepMapWithCustomByDyn: no paramIds.varMappingSceneId={}", varMappingSceneId);
            return new HashMap<>(0);
        }

        // 2. 获取通用变量
        DynamicObjectCollection commonVariableDyns = HRCSESignDBServiceServiceHelper.commonVariableService.queryOriginalCollection(
            "id, getvalueway, custkey, entitynumber, relateentityid, entityfield, filtercondition, multilang", new QFilter[] {
                new QFilter("varmappingscene", QCP.equals, varMappingSceneId), new QFilter("id", QCP.in, paramIds)});
        // Only variables of this scene whose ids are in paramIds are read. Ids that belong to
        // another scene are dropped and get no entry in the result.
        if (commonVariableDyns == null || commonVariableDyns.size() == 0) {
            LOGGER.info("getKeyWordRepMapWithCustomByDyn: no commonVariableDyns.varMappingSceneId={} mainEntityBusiDataId={}",
                varMappingSceneId);
            return new HashMap<>(0);
        }
        // A null or empty customizeKVs is replaced by an empty map, so getOrDefault below always
        // works and custom variables then resolve to an empty string.
        if (HRMapUtils.isEmpty(customizeKVs)) {
            customizeKVs = new HashMap<String, String>(0);
        }
        // 3. 获取主实体
        DynamicObject varMappingSceneDyn = HRCSESignDBServiceServiceHelper.varMappingSceneService.loadOne(varMappingSceneId);
        // The scene's parententity number names the main entity. It is used both to load the main
        // record by id and to find the root id of the config tree.
        String parentEntityNumber = varMappingSceneDyn.getString("parententity.number");
        if (mainEntityBusiDataDyn == null) {
            mainEntityBusiDataDyn = new HRBaseServiceHelper(parentEntityNumber).loadSingle(mainEntityBusiDataId);
        }

        // 4. 获取解析后的变量映射Map
        if (mainEntityBusiDataDyn == null) {
            LOGGER.info("getKeyWordRepMapWithCustomByDyn: no mainEntityBusiDataDyn.varMappingSceneId={}", varMappingSceneId);
            return new HashMap<>(0);
        }
        List<DynamicObject> dyList = Lists.newArrayList(mainEntityBusiDataDyn);
        Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(8);
        Map<String, Object> paramsMap = SystemParamServiceHelper.loadAppParameterFromCache(
            new AppParam("15NPDX/GJFOO", RequestContext.get().getOrgId())); //相同变量取值配置
        String rootId = KeywordMappingServiceHelper.getRootId(parentEntityNumber);

        // 实体字段映射
        // 1. 将相关entity存储在集合，防止重复查询，通过关联关系从主实体找到lastEntityId的嵌套尾数据；
        HashMap<Long, String> cachEntityFieldMap = Maps.newHashMapWithExpectedSize(16);
        HashMap<Long, List<DynamicObject>> cachEntityDynamicObjects = Maps.newHashMapWithExpectedSize(16);
        // 2. 把关联关系的entity的字符串 转成对象
        Map<Long, List<DynamicObject>> groupTplConfigByParentId = KeywordMappingServiceHelper.groupTplvariableByParentId();
        // The collection reuses the common-variable row type, so these rows can stand in for
        // mapping rows both where getFieldMap reads their columns and where getCurrentField scans
        // them for fields to select.
        DynamicObjectCollection keywordMappingDyColl = new DynamicObjectCollection(commonVariableDyns.getDynamicObjectType(), null);
        Map<Long, String> entityIdFilterConditionMap = new HashMap<>(0);
        // Step: 构建keywordMappingDyColl
        for (DynamicObject commonVariableDyn : commonVariableDyns) {
            // Both sides are Long values, so contains compares them by value; each row is checked
            // again against paramIds before it is classified.
            if (!paramIds.contains(commonVariableDyn.getLong("id"))) {
                continue;
            }
            if ("2".equals(commonVariableDyn.get("getvalueway"))) {
                // 自定义
                String customizeKey = commonVariableDyn.getString("custkey");
                String customizeValue = customizeKVs.getOrDefault(customizeKey, "");
                // Custom values are keyed by the variable id as text, the same key form the entity
                // path uses, so the final numeric-key step returns both kinds together.
                resultMap.put(commonVariableDyn.getString("id"), customizeValue);
            } else {
                keywordMappingDyColl.add(commonVariableDyn);
            }
        }

        // 3. 开始解析
        Map<String, String> fieldMap = new HashMap<>(16);
        for (DynamicObject commonVariableDyn : keywordMappingDyColl) {
            // 1. 获取通用变量字段
            String wordField = commonVariableDyn.getString("id");
            // Here the word key is the variable id itself, which is why results can later be
            // turned back into Long keys.
            String entityNumber = commonVariableDyn.getString("entitynumber");
            if (HRStringUtils.isEmpty(entityNumber)) {
                continue;
            }
            Long relateEntityId = commonVariableDyn.getLong("relateentityid");
            String entityField = commonVariableDyn.getString("entityfield");
            String filterCondition = commonVariableDyn.getString("filtercondition");
            String multiLang = commonVariableDyn.getString("multilang");
            // A multilang of "1" is replaced by the name of the current request language, which
            // getObject2String passes to OrmLocaleValue.get to pick that language's text; any
            // other value is passed on unchanged.
            if ("1".equals(multiLang)) {
                multiLang = RequestContext.getOrCreate().getLang().name();
            }

            // 2. 解析通用变量
            if (relateEntityId.equals(Long.valueOf(rootId)) || "hlcm_contractapplybase".equals(entityNumber)) {
                // 主实体
                getFieldMap(dyList, resultMap, paramsMap, wordField, entityNumber, entityField, filterCondition,
                    Lists.newArrayListWithCapacity(16), "1", rootId, multiLang);
            } else {
                // 子实体
                ArrayList<DynamicObject> resultList = Lists.newArrayListWithCapacity(16);
                long start1 = System.currentTimeMillis();
                this.getRelateEntity(dyList, Long.valueOf(rootId), relateEntityId, resultList, filterCondition, keywordMappingDyColl,
                    cachEntityFieldMap, cachEntityDynamicObjects, groupTplConfigByParentId, entityIdFilterConditionMap);
                LOGGER.info("getRelateEntity task cost: {}.", System.currentTimeMillis() - start1);
                long start2 = System.currentTimeMillis();
                getFieldMap(resultList, resultMap, paramsMap, wordField, entityNumber, entityField, filterCondition,
                    Lists.newArrayListWithCapacity(16), "2", rootId, multiLang);
                LOGGER.info("getFieldMap task cost: {}.", System.currentTimeMillis() - start2);
            }
            // fieldMap only records variable id to entity field for the log line below and takes
            // no part in the result.
            fieldMap.put(wordField, entityField);
        }
        // 校验完成后处理muchflag最后一个顿号
        String muchflag = resultMap.get("muchflag");
        if (HRStringUtils.isNotEmpty(muchflag) && muchflag.contains("、")) {
            resultMap.put("muchflag", muchflag.substring(0, muchflag.lastIndexOf("、")));
        }
        // 3. 将resultMap中数字key的键值对提取出来
        Map<Long, String> finalResultMap = new HashMap<>(resultMap.size());
        for (Map.Entry<String, String> entry : resultMap.entrySet()) {
            String key = entry.getKey();
            // Only all-digit keys are kept and parsed as Long, so the "muchflag" entry is dropped;
            // for example keys "1001" and "muchflag" leave just 1001 in the returned map.
            if (key != null && key.matches("\\d+")) {
                finalResultMap.put(Long.parseLong(key), entry.getValue());
            }
        }

        // 6. 返回结果
        LOGGER.info("getKeyWordRepMapWithCustom: fieldMap={}.", fieldMap);
        LOGGER.info("getKeyWordRepMapWithCustom: finalResultMap={}.", finalResultMap);
        LOGGER.info("getKeyWordRepMapWithCustom coast: {}.", System.currentTimeMillis() - start);
        return finalResultMap;
    }

    /**
     * 生成变量映射Map，子实体优先取传入的子实体数据
     *
     * @param varMappingSceneId     场景id
     * @param mainEntityBusiDataId  主实体数据id
     * @param mainEntityBusiDataDyn 主实体数据
     * @param subEntityDyMap        子实体编码-子实体数据
     * @param paramIds              变量id
     * @param customizeKVs          自定义变量值
     * @return 变量id-变量值
     */
    private Map<Long, String> getKeyWordRepMapWithCustomByDyn(long varMappingSceneId, long mainEntityBusiDataId,
        DynamicObject mainEntityBusiDataDyn, Map<String, DynamicObject> subEntityDyMap, List<Long> paramIds,
        Map<String, String> customizeKVs) {
        // Same flow as the public five-argument worker, with one difference for related entities:
        // when subEntityDyMap has a key for the variable's entitynumber, the supplied object is
        // used instead of walking the config tree. A key mapped to null still skips the tree walk,
        // so the variable resolves to an empty string.
        long start = System.currentTimeMillis();
        // 1. 参数配置校验
        if (HRCollUtil.isEmpty(paramIds)) {
            LOGGER.info("getKeyWordRepMapWithCustomByDyn: no paramIds.varMappingSceneId={}", varMappingSceneId);
            return new HashMap<>(0);
        }

        // 2. 获取通用变量
        DynamicObjectCollection commonVariableDyns = HRCSESignDBServiceServiceHelper.commonVariableService.queryOriginalCollection(
            "id, getvalueway, custkey, entitynumber, relateentityid, entityfield, filtercondition, multilang", new QFilter[] {
                new QFilter("varmappingscene", QCP.equals, varMappingSceneId), new QFilter("id", QCP.in, paramIds)});
        if (commonVariableDyns == null || commonVariableDyns.size() == 0) {
            LOGGER.info("getKeyWordRepMapWithCustomByDyn: no commonVariableDyns.varMappingSceneId={} mainEntityBusiDataId={}",
                varMappingSceneId);
            return new HashMap<>(0);
        }
        if (HRMapUtils.isEmpty(customizeKVs)) {
            customizeKVs = new HashMap<String, String>(0);
        }
        // 3. 获取主实体
        DynamicObject varMappingSceneDyn = HRCSESignDBServiceServiceHelper.varMappingSceneService.loadOne(varMappingSceneId);
        String parentEntityNumber = varMappingSceneDyn.getString("parententity.number");
        if (mainEntityBusiDataDyn == null) {
            mainEntityBusiDataDyn = new HRBaseServiceHelper(parentEntityNumber).loadSingle(mainEntityBusiDataId);
        }

        // 4. 获取解析后的变量映射Map
        if (mainEntityBusiDataDyn == null) {
            LOGGER.info("getKeyWordRepMapWithCustomByDyn: no mainEntityBusiDataDyn.varMappingSceneId={}", varMappingSceneId);
            return new HashMap<>(0);
        }
        List<DynamicObject> dyList = Lists.newArrayList(mainEntityBusiDataDyn);
        Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(8);
        Map<String, Object> paramsMap = SystemParamServiceHelper.loadAppParameterFromCache(
            new AppParam("15NPDX/GJFOO", RequestContext.get().getOrgId())); //相同变量取值配置
        String rootId = KeywordMappingServiceHelper.getRootId(parentEntityNumber);

        // 实体字段映射
        // 1. 将相关entity存储在集合，防止重复查询，通过关联关系从主实体找到lastEntityId的嵌套尾数据；
        HashMap<Long, String> cachEntityFieldMap = Maps.newHashMapWithExpectedSize(16);
        HashMap<Long, List<DynamicObject>> cachEntityDynamicObjects = Maps.newHashMapWithExpectedSize(16);
        // 2. 把关联关系的entity的字符串 转成对象
        Map<Long, List<DynamicObject>> groupTplConfigByParentId = KeywordMappingServiceHelper.groupTplvariableByParentId();
        DynamicObjectCollection keywordMappingDyColl = new DynamicObjectCollection(commonVariableDyns.getDynamicObjectType(), null);
        Map<Long, String> entityIdFilterConditionMap = new HashMap<>(0);
        // Step: 构建keywordMappingDyColl
        for (DynamicObject commonVariableDyn : commonVariableDyns) {
            if (!paramIds.contains(commonVariableDyn.getLong("id"))) {
                continue;
            }
            if ("2".equals(commonVariableDyn.get("getvalueway"))) {
                // 自定义
                String customizeKey = commonVariableDyn.getString("custkey");
                String customizeValue = customizeKVs.getOrDefault(customizeKey, "");
                resultMap.put(commonVariableDyn.getString("id"), customizeValue);
            } else {
                keywordMappingDyColl.add(commonVariableDyn);
            }
        }

        // 3. 开始解析
        Map<String, String> fieldMap = new HashMap<>(16);
        for (DynamicObject commonVariableDyn : keywordMappingDyColl) {
            // 1. 获取通用变量字段
            String wordField = commonVariableDyn.getString("id");
            String entityNumber = commonVariableDyn.getString("entitynumber");
            if (HRStringUtils.isEmpty(entityNumber)) {
                continue;
            }
            Long relateEntityId = commonVariableDyn.getLong("relateentityid");
            String entityField = commonVariableDyn.getString("entityfield");
            String filterCondition = commonVariableDyn.getString("filtercondition");
            String multiLang = commonVariableDyn.getString("multilang");
            if ("1".equals(multiLang)) {
                multiLang = RequestContext.getOrCreate().getLang().name();
            }

            // 2. 解析通用变量
            if (relateEntityId.equals(Long.valueOf(rootId)) || "hlcm_contractapplybase".equals(entityNumber)) {
                // 主实体
                getFieldMap(dyList, resultMap, paramsMap, wordField, entityNumber, entityField, filterCondition,
                    Lists.newArrayListWithCapacity(16), "1", rootId, multiLang);
            } else {
                // 子实体
                ArrayList<DynamicObject> resultList = Lists.newArrayListWithCapacity(16);

                // containsKey, not a null check on the value, decides the branch, and the supplied
                // object becomes the only source for this variable's field path.
                if (subEntityDyMap != null && subEntityDyMap.containsKey(entityNumber)) {
                    DynamicObject subEntityDyn = subEntityDyMap.get(entityNumber);
                    if (subEntityDyn != null) {
                        resultList.add(subEntityDyn);
                        // 如果有filtercondition，则对EntryProp进行filter过滤
                        if (HRStringUtils.isNotEmpty(filterCondition)) {
                            // filterSubEntityByCondition changes the caller's object in place: for
                            // entry-type sub-entities it removes the entry rows that fail the
                            // condition, which also affects later variables reading the same
                            // object.
                            this.filterSubEntityByCondition(subEntityDyn, relateEntityId, filterCondition);
                        }
                    }
                } else {
                    long start1 = System.currentTimeMillis();
                    this.getRelateEntity(dyList, Long.valueOf(rootId), relateEntityId, resultList, filterCondition, keywordMappingDyColl,
                        cachEntityFieldMap, cachEntityDynamicObjects, groupTplConfigByParentId, entityIdFilterConditionMap);
                    LOGGER.info("getRelateEntity task cost: {}.", System.currentTimeMillis() - start1);
                }
                long start2 = System.currentTimeMillis();
                getFieldMap(resultList, resultMap, paramsMap, wordField, entityNumber, entityField, filterCondition,
                    Lists.newArrayListWithCapacity(16), "2", rootId, multiLang);
                LOGGER.info("getFieldMap task cost: {}.", System.currentTimeMillis() - start2);
            }
            fieldMap.put(wordField, entityField);
        }
        // 校验完成后处理muchflag最后一个顿号
        String muchflag = resultMap.get("muchflag");
        if (HRStringUtils.isNotEmpty(muchflag) && muchflag.contains("、")) {
            resultMap.put("muchflag", muchflag.substring(0, muchflag.lastIndexOf("、")));
        }
        // 3. 将resultMap中数字key的键值对提取出来
        Map<Long, String> finalResultMap = new HashMap<>(resultMap.size());
        for (Map.Entry<String, String> entry : resultMap.entrySet()) {
            String key = entry.getKey();
            if (key != null && key.matches("\\d+")) {
                finalResultMap.put(Long.parseLong(key), entry.getValue());
            }
        }

        // 6. 返回结果
        LOGGER.info("getKeyWordRepMapWithCustom: fieldMap={}.", fieldMap);
        LOGGER.info("getKeyWordRepMapWithCustom: finalResultMap={}.", finalResultMap);
        LOGGER.info("getKeyWordRepMapWithCustom coast: {}.", System.currentTimeMillis() - start);
        return finalResultMap;
    }

    /**
     * Refreshes the mapping from its common variables first, then fills customize words from
     * customizeKVs and entity words from the data. Customize rows are written before
     * processEntityFieldMapping runs, so an entity row with the same word field replaces that
     * value. Failures surface as KDBizException with the original message.
     */
    @Override
    public Map<String, String> getKeyWordRepMapWithCust(List<DynamicObject> dyList, DynamicObject keywordMappingDy, String formNumber,
        Map<String, String> customizeKVs) {
        try {
            long start = System.currentTimeMillis();
            //关键字 ===> 实体字段/自定义关键字
            keywordMappingDy = updateWordMappingCommonVariable(keywordMappingDy);
            if (keywordMappingDy == null) {
                return new HashMap<>();
            }
            DynamicObjectCollection keywordMappingDyColl = keywordMappingDy.getDynamicObjectCollection("entryentity");
            if (HRCollUtil.isEmpty(keywordMappingDyColl)) {
                return new HashMap<>();
            }
            Map<String, String> map = Maps.newHashMapWithExpectedSize(keywordMappingDyColl.size());
            Map<String, Object> paramsMap = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("15NPDX/GJFOO", RequestContext.get().getOrgId())); //相同变量取值配置
            // 无映射Map时，直接返回
            Object contempid = keywordMappingDy.get("contempid");
            if (Objects.isNull(contempid)) {
                return map;
            }

            // Rows flagged iscustomize "1" go to the custom list; other rows are kept only when
            // they name an entitynumber, so non-custom rows without one produce no key.
            DynamicObjectCollection entityFieldCollect = new DynamicObjectCollection();
            DynamicObjectCollection customizeKeyCollect = new DynamicObjectCollection();
            keywordMappingDyColl.forEach(keywordEntry -> {
                String isCustomize = keywordEntry.getString("iscustomize");
                if (HRStringUtils.equals("1", isCustomize)) {
                    customizeKeyCollect.add(keywordEntry);
                } else {
                    if (HRStringUtils.isNotEmpty(keywordEntry.getString("entitynumber"))) {
                        entityFieldCollect.add(keywordEntry);
                    }
                }
            });
            // 处理自定义
            customizeKeyCollect.forEach(customizeDy -> {
                String wordField = customizeDy.getString("wordfield");
                String customizeKey = customizeDy.getString("customizekey");
                // A customize key missing from customizeKVs resolves to an empty string, so every
                // custom word appears in the result.
                String customizeValue = customizeKVs.getOrDefault(customizeKey, "");
                map.put(wordField, customizeValue);
            });
            processEntityFieldMapping(dyList, entityFieldCollect, map, paramsMap, formNumber);
            LOGGER.info("getKeyWordRepMapWithCust task cost: {}.", System.currentTimeMillis() - start);
            return map;
        } catch (Exception exception) {
            LOGGER.error(exception);
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * 更新通用变量的实体ID
     *
     * @param keywordMappingDy 表单主键
     * @return DynamicObject
     */
    private DynamicObject updateWordMappingCommonVariable(DynamicObject keywordMappingDy) {
        // Runs in its own new transaction, so the refreshed entries are committed or rolled back
        // apart from the caller's transaction. Once the record is reloaded, the handle is closed in
        // finally on every path, including the early null return.
        TXHandle txHandle = TX.requiresNew();

        HRBaseServiceHelper mappingService = new HRBaseServiceHelper("hrcs_keywordmapping");
        // The record is reloaded by primary key, so keywordMappingDy must already exist in
        // storage.
        DynamicObject keywordMappingDyNew = mappingService.loadSingle(keywordMappingDy.getPkValue());
        try {
            // 处理数据
            try {
                // A failure in this helper is only logged, so the entry refresh below still runs.
                KeywordMappingServiceHelper.updateMainEntityFilterConditionNew();
            } catch (Exception exception) {
                LOGGER.error("updateMainEntityFilterConditionNew error", exception);
            }
            String mainEntity = keywordMappingDyNew.getString("formnumber");
            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");

            DynamicObjectCollection keywordMappingDyColl = keywordMappingDyNew.getDynamicObjectCollection("entryentity");
            List<String> tipList = Lists.newArrayListWithCapacity(16);
            if (keywordMappingDyColl == null || keywordMappingDyColl.size() == 0) {
                return null;
            }
            for (DynamicObject entryDynamicObject : keywordMappingDyColl) {
                DynamicObject linkedVariable = entryDynamicObject.getDynamicObject("variableid");
                String wordField = entryDynamicObject.getString("wordfield");
                // For the hlcm_contracttemplate main entity, rows without a linked variable are
                // skipped; for any other main entity such rows are collected in tipList. Linked
                // rows copy the variable's current settings: getvalueway "1" copies entitynumber,
                // entityfield, relateentityid and filtercondition and sets iscustomize "0", any
                // other value copies custkey and sets iscustomize "1".
                if ("hlcm_contracttemplate".equals(mainEntity) || linkedVariable != null) {
                    if (linkedVariable == null) {
                        continue;
                    }
                    // getCommonVarById must return a record for the linked id, since its
                    // getvalueway is read without a check.
                    DynamicObject commonVarById = KeywordMappingServiceHelper.getCommonVarById(linkedVariable.getPkValue());
                    String getValueWay = commonVarById.getString("getvalueway");
                    if (HRStringUtils.equals("1", getValueWay)) {
                        entryDynamicObject.set("entitynumber", commonVarById.get("entitynumber"));
                        entryDynamicObject.set("entityfield", commonVarById.get("entityfield"));
                        entryDynamicObject.set("relateentityid", commonVarById.get("relateentityid"));
                        entryDynamicObject.set("iscustomize", "0");
                        entryDynamicObject.set("filtercondition", commonVarById.get("filtercondition"));
                    } else {
                        entryDynamicObject.set("customizekey", commonVarById.get("custkey"));
                        entryDynamicObject.set("iscustomize", "1");
                    }
                } else {
                    tipList.add(wordField);
                }
            }
            // The message lists the unlinked words joined with "、". This exception is caught by
            // the catch below, which logs it, marks the transaction for rollback and throws it on
            // to the caller.
            if (!CollectionUtils.isEmpty(tipList)) {
                throw new KDBizException(
                    ResManager.loadKDString("请设置%s模板变量的关联常用变量。", "HRCSKeywordMappingService_3", "hrmp-hrcs-mservice",
                        String.join("、", tipList)));
            }
            // Writes the refreshed entries back, so later reads of this mapping see the current
            // variable settings.
            baseServiceHelper.updateOne(keywordMappingDyNew);
        } catch (Exception exception) {
            LOGGER.error("updateWordMappingCommonVariable error", exception);
            txHandle.markRollback();
            throw exception;
        } finally {
            txHandle.close();
        }
        return keywordMappingDyNew;
    }

    /**
     * 关键字校验-根据本地文件，读取本地模板文件字段是否在关键字映射有配置
     *
     * @param url urlstr
     * @param isTempFile isTempFile
     * @return CheckVariableResp
     */
    @Override
    public CheckVariableResp keyWordCheck(String url, boolean isTempFile) {
        // Delegates entirely to the helper, passing url and isTempFile unchanged.
        return KeywordMappingServiceHelper.keyWordCheck(url, isTempFile);
    }

    /**
     * 根据自定义关键字，匹配变量映射表中变量
     *
     * @param keywords keywords
     * @param mainEntityNumber mainEntityNumber
     * @return KeyWordMappingParam
     */
    @Override
    public KeyWordMappingParam matchingVariable(List<String> keywords, String mainEntityNumber) {
        LOGGER.info("matchingVariable keywords={},mainEntityNumber={}", keywords, mainEntityNumber);
        // Delegates to the helper after logging the keywords and the main entity number.
        return KeywordMappingServiceHelper.matchingVariable(keywords, mainEntityNumber);
    }

    /**
     * 获取关键字映射配置信息
     *
     * @param mainEntityNumber   mainEntityNumber
     * @param mainContempId      mainContempId
     * @param contempId contempId
     * @return KeyWordMappingParam
     */
    @Override
    public KeyWordMappingParam getKeyWordMapping(String mainEntityNumber, Long mainContempId, Long contempId) {
        // Looks up a mapping in up to three steps: by form, main template id and template id
        // together; then by template id alone; and, only when contempId is null or 0, by form and
        // main template id with the newest createtime first. The first record found is used, and
        // when none is found the param carries an empty entry list and no header values.
        LOGGER.info("getKeyWordMapping mainEntityNumber={},mainContempId={},contempId={}", mainEntityNumber, mainContempId, contempId);
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
        DynamicObject[] mappings = baseServiceHelper.query(
            "formnumber,contempmainid,contempid,entryentity.wordfield,entryentity.multlang,entryentity.variableid",
            new QFilter[] {new QFilter("formnumber", QCP.equals, mainEntityNumber), new QFilter("contempmainid", QCP.equals, mainContempId),
                new QFilter("contempid", QCP.equals, contempId)});
        if (mappings.length == 0) {
            mappings = baseServiceHelper.query(
                "formnumber,contempmainid,contempid,entryentity.wordfield,entryentity.multlang,entryentity.variableid",
                new QFilter[] {new QFilter("contempid", QCP.equals, contempId)});
            if (mappings.length == 0 && (contempId == null || contempId == 0L)) {
                mappings = baseServiceHelper.query(
                    "formnumber,contempmainid,contempid,entryentity,entryentity.wordfield,entryentity.multlang,entryentity.variableid",
                    new QFilter[] {new QFilter("formnumber", QCP.equals, mainEntityNumber),
                        new QFilter("contempmainid", QCP.equals, mainContempId)}, "createtime desc");
            }
        }

        KeyWordMappingParam keyWordMappingParam = new KeyWordMappingParam();
        if (mappings == null || mappings.length == 0) {
            keyWordMappingParam.setEntryParam(new ArrayList<>());
            return keyWordMappingParam;
        }
        DynamicObject dataEntity = mappings[0];
        String formnumber = dataEntity.getString("formnumber");
        Long contempMainId = dataEntity.getLong("contempmainid");
        Long contempVid = dataEntity.getLong("contempid");
        keyWordMappingParam.setMainEntityNumber(formnumber);
        keyWordMappingParam.setContempVid(contempVid);
        keyWordMappingParam.setMainContempId(contempMainId);
        DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
        ArrayList<KeyWordMappingEntryParam> entryParams = Lists.newArrayListWithCapacity(16);
        for (DynamicObject entryRow : entryentity) {
            KeyWordMappingEntryParam wordMappingEntryParam = new KeyWordMappingEntryParam();
            String keyWord = entryRow.getString("wordfield");
            DynamicObject variable = entryRow.getDynamicObject("variableid");
            // A row without a linked variable reports variable id 0 rather than null.
            Long variableId = 0L;
            if (variable != null) {
                variableId = variable.getLong("id");
            }
            String lang = entryRow.getString("multlang");

            wordMappingEntryParam.setWordField(keyWord);
            wordMappingEntryParam.setCommonVarId(variableId);
            wordMappingEntryParam.setLang(lang);

            entryParams.add(wordMappingEntryParam);
        }
        keyWordMappingParam.setEntryParam(entryParams);
        return keyWordMappingParam;
    }

    /**
     * 保存关键字与变量映射配置信息
     *
     * @param keyWordMappingParam keyWordMappingParam
     * @return DynamicObject
     */
    @Override
    public Object saveContempMapping(KeyWordMappingParam keyWordMappingParam) {
        // Always inserts a new record built from an empty object; it does not look for an existing
        // mapping of the same template first.
        LOGGER.info("saveContempMapping keyWordMappingParam={}", keyWordMappingParam);
        // 处理数据
        if ("hlcm_contracttemplate".equals(keyWordMappingParam.getMainEntityNumber())) {
            KeywordMappingServiceHelper.saveMainEntity("hlcm_contractapplybase");
        } else {
            KeywordMappingServiceHelper.saveMainEntity(keyWordMappingParam.getMainEntityNumber());
        }
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
        DynamicObject keywordMapping = baseServiceHelper.generateEmptyDynamicObject();
        keywordMapping.set("formnumber", keyWordMappingParam.getMainEntityNumber());
        keywordMapping.set("contempmainid", keyWordMappingParam.getMainContempId());
        keywordMapping.set("contempid", keyWordMappingParam.getContempVid());
        List<KeyWordMappingEntryParam> entryParam = keyWordMappingParam.getEntryParam();
        DynamicObjectCollection entries = baseServiceHelper.generateEmptyEntryCollection(keywordMapping, "entryentity");
        for (KeyWordMappingEntryParam mappingEntryParam : entryParam) {
            DynamicObject entryDynamicObject = baseServiceHelper.generateEmptyEntryDynamicObject("entryentity");
            entryDynamicObject.set("wordfield", mappingEntryParam.getWordField());
            entryDynamicObject.set("multlang", mappingEntryParam.getLang());
            entryDynamicObject.set("variableid", mappingEntryParam.getCommonVarId());

            // Each entry copies the linked variable's settings at save time, the same way
            // updateWordMappingCommonVariable refreshes them later; getCommonVarById must find the
            // id, since its result is used without a check.
            DynamicObject commonVarById = KeywordMappingServiceHelper.getCommonVarById(mappingEntryParam.getCommonVarId());
            String getValueWay = commonVarById.getString("getvalueway");
            if (HRStringUtils.equals("1", getValueWay)) {
                entryDynamicObject.set("entitynumber", commonVarById.get("entitynumber"));
                entryDynamicObject.set("entityfield", commonVarById.get("entityfield"));
                entryDynamicObject.set("relateentityid", commonVarById.get("relateentityid"));
                entryDynamicObject.set("iscustomize", "0");
                entryDynamicObject.set("filtercondition", commonVarById.get("filtercondition"));
            } else {
                entryDynamicObject.set("customizekey", commonVarById.get("custkey"));
                entryDynamicObject.set("iscustomize", "1");
            }

            entries.add(entryDynamicObject);
        }
        return baseServiceHelper.saveOne(keywordMapping);
    }

    /**
     * 删除关键字与变量映射配置信息
     *
     * @param mainEntityNumber mainEntityNumber
     * @param mainContempId       mainContempId
     * @param contempId    contempId
     * @return int
     */
    @Override
    public int deleteContempMapping(String mainEntityNumber, Long mainContempId, Long contempId) {
        // A null or 0 contempId deletes every mapping of the form and main template id; otherwise
        // only the mappings of the form with that template id go. Returns the count reported by
        // deleteByFilter.
        LOGGER.info("deleteContempMapping mainEntityNumber={},mainContempId={},contempId={}", mainEntityNumber, mainContempId, contempId);
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
        if (contempId == null || contempId == 0L) {
            return baseServiceHelper.deleteByFilter(
                new QFilter[] {new QFilter("formnumber", QCP.equals, mainEntityNumber), new QFilter("contempmainid", QCP.equals, mainContempId)});
        }
        return baseServiceHelper.deleteByFilter(
            new QFilter[] {new QFilter("formnumber", QCP.equals, mainEntityNumber), new QFilter("contempid", QCP.equals, contempId)});
    }

    /**
     * 获取 字段key-字段value map
     *
     * @param dyList 主数据
     * @param map map
     * @param paramsMap 相同变量配置参数
     * @param wordField wordField
     * @param entityNumber entityNumber
     * @param entityField entityField
     * @param resultValues resultValues
     * @param mainEntityFlag 是否主实体标识
     * @param rootId 主实体id
     */
    private void getFieldMap(List<DynamicObject> dyList, Map<String, String> map, Map<String, Object> paramsMap, String wordField,
        String entityNumber, String entityField, String filterCondition, ArrayList<String> resultValues, String mainEntityFlag,
        String rootId, String multLang) {
        // resultValues is shared by all objects in dyList, so values from several objects pile up
        // and are merged as one word. The index i keeps the dataset names unique per object.
        // entityField must not be null, since it is split on dots here.
        for (int i = 0; i < dyList.size(); i++) {
            getFieldValue(entityNumber, dyList.get(i), entityField, filterCondition, entityField.split("\\."), i, resultValues, mainEntityFlag,
                rootId, multLang);
        }
        // With no values at all an empty string is stored directly; otherwise setWordFieldMapValue
        // still drops blank values, so a list of only blanks also ends as an empty string.
        if (resultValues.size() == 0) {
            map.put(wordField, "");
            return;
        }
        setWordFieldMapValue(map, paramsMap, wordField, resultValues);
    }

    /**
     * 关键字值
     *
     * @param map map
     * @param paramsMap 参数配置
     * @param wordField 字段名
     * @param resultValues 结果集合
     */
    private void setWordFieldMapValue(Map<String, String> map, Map<String, Object> paramsMap, String wordField,
        ArrayList<String> resultValues) {
        // Blank values are removed before counting, so ["A", "", "B"] counts as two. With two or
        // more, replaceconfig "1" joins them as "A、B" and a missing or other setting stores an
        // empty string; either way the word is appended to muchflag, e.g. "k1、" becomes "k1、k2、".
        resultValues.removeIf(HRStringUtils::isEmpty);
        String muchflag = map.getOrDefault("muchflag", "");
        if (resultValues.size() > 1) {
            if (paramsMap == null || ObjectUtils.isEmpty(paramsMap.get("replaceconfig"))) {
                map.put(wordField, "");
            } else {
                String replaceconfig = (String) paramsMap.get("replaceconfig");
                if (HRStringUtils.equals("1", replaceconfig)) {
                    map.put(wordField, StringUtils.join(resultValues, "、"));
                } else {
                    map.put(wordField, "");
                }
            }
            map.put("muchflag", muchflag + wordField + "、");
        } else if (resultValues.size() == 1) {
            map.put(wordField, resultValues.get(0));
        } else {
            map.put(wordField, "");
        }
    }

    /**
     * 获取嵌套实体的dy
     *
     * @param dyList 每次都会重新赋值
     * @param parentId 获取级别
     * @param entityId 获取lastnumberid
     * @param resultList 输出
     * @param keywordMappingDyColl 配置数据
     * @param cachEntityFieldMap 查询字段缓存
     */
    private List<DynamicObject> getRelateEntity(List<DynamicObject> dyList, Long parentId, long entityId, List<DynamicObject> resultList,
        String filterCondition, DynamicObjectCollection keywordMappingDyColl, HashMap<Long, String> cachEntityFieldMap,
        HashMap<Long, List<DynamicObject>> cachEntityDynamicObjects, Map<Long, List<DynamicObject>> groupTplConfigByParentId,
        Map<Long, String> entityIdFilterConditionMap) {

        // Walks the hrcs_tplvariableconfig tree depth first from parentId: at each node it loads
        // the records linked to the objects of the level above, until it reaches entityId, whose
        // records are appended to resultList. dyList holds the previous level's objects. Each
        // child is handled in its own try, so a failure is logged and the next sibling is still
        // tried.
        LOGGER.info("parentId:{},entityId:{}", parentId, entityId);

        HRBaseServiceHelper tplConfigService = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        // A missing or empty child list ends this branch without adding anything to resultList.
        List<DynamicObject> childNodes = groupTplConfigByParentId.get(parentId);
        if (CollectionUtils.isEmpty(childNodes)) {
            return resultList;
        }
        // i counts the nodes queried in this call and is appended to the dataset name, so each
        // query on the same entity gets a distinct name.
        int i = 0;
        for (DynamicObject configNode : childNodes) {
            try {
                long pkValue = (Long) configNode.getPkValue();
                // Nodes not found in cachEntityDynamicObjects are queried here; a node found there
                // reuses its stored records as the next level's input.
                if (!cachEntityDynamicObjects.containsKey(pkValue)) {
                    ArrayList<QFilter> qFilters = Lists.newArrayListWithCapacity(16);
                    String isEntry = configNode.getString("isentry");
                    // 查询条件过滤
                    if (HRStringUtils.isNotEmpty(filterCondition)) {
                        // json转 map
                        Map<String, String> conditionMap = (Map<String, String>) SerializationUtils.fromJsonString(filterCondition, Map.class);
                        // filterCondition is JSON whose keys are config node ids. Only the entry
                        // whose key equals this node's id becomes a QFilter, built against the
                        // parent entity for entry nodes and against the son entity otherwise.
                        // Every key must parse as a long, or this node ends in the catch below and
                        // is logged.
                        for (Map.Entry<String, String> entry : conditionMap.entrySet()) {
                            String key = entry.getKey();
                            String value = SerializationUtils.toJsonString(entry.getValue());
                            if (pkValue == Long.parseLong(key)) {
                                QFilter qFilter;
                                if (HRStringUtils.equals("1", isEntry)) {
                                    qFilter = convertJsonToQFilter(configNode.getDynamicObject("parententity").getString("number"), value);
                                } else {
                                    qFilter = convertJsonToQFilter(configNode.getDynamicObject("sonentity").getString("number"), value);
                                }
                                qFilters.add(qFilter);
                            }
                        }
                    }

                    DynamicObjectCollection linkRows = configNode.getDynamicObjectCollection("entryentity");
                    String rule = configNode.getString("rule");
                    ArrayList<DynamicObject> leftEntitys = Lists.newArrayListWithCapacity(16);
                    // An entry node keeps the parent records and prunes their entry rows instead
                    // of loading new records.
                    if (HRStringUtils.equals("1", isEntry)) {
                        String number = configNode.getDynamicObject("parententity").getString("number");
                        String entryNumber = configNode.getString("entrynumber");
                        // entrynumber is split on dots and its second part names the entry
                        // property, e.g. "parent.entryentity" gives "entryentity"; a value without
                        // a dot makes this node end in the catch below.
                        String[] split = entryNumber.split("\\.");
                        String entryField = split[1];
                        if (HRStringUtils.isNotEmpty(rule)) {
                            qFilters.add(convertJsonToQFilter(number, rule));
                        }
                        List<Object> parentIds = dyList.stream().map(item -> item.getPkValue()).collect(Collectors.toList());
                        // Restricting to the ids of dyList limits the query to records already
                        // reached; the rule and condition filters then decide which of their entry
                        // rows survive.
                        qFilters.add(new QFilter("id", QCP.in, parentIds));
                        ArrayList<Long> entryIds = Lists.newArrayListWithCapacity(16);
                        // 分录
                        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(number);
                        LOGGER.info("queryDataSet1 qFilters{}", qFilters.toString());
                        // Each dataset row stands for one matching entry row, and the value in the
                        // entry-field column is taken as that row's id and collected into
                        // entryIds.
                        try (DataSet filterEntity = hrBaseServiceHelper.queryDataSet(number + i, "id," + entryField, qFilters.toArray(new QFilter[qFilters.size()]))) {
                            while (filterEntity.hasNext()) {
                                Row row = filterEntity.next();
                                long entryId = (Long) row.get(entryField);
                                entryIds.add(entryId);
                            }
                        } catch (Throwable e) {
                            throw e;
                        }

                        long start = System.currentTimeMillis();
                        // Rows whose id is not in entryIds are removed from copies of the objects
                        // in dyList, so the caller's data and later keywords keep every row.
                        for (DynamicObject dyEntity : dyList) {
                            DynamicObject leftEntity = new DynamicObject(dyEntity.getDynamicObjectType());
                            HRDynamicObjectUtils.copy(dyEntity, leftEntity);
                            DynamicObjectCollection entryColl = new DynamicObjectCollection(dyEntity.getDynamicObjectCollection(entryField).getDynamicObjectType(), leftEntity);
                            entryColl.addAll(dyEntity.getDynamicObjectCollection(entryField));
                            leftEntity.set(entryField, entryColl);
                            Iterator<DynamicObject> iterator = entryColl.iterator();
                            while (iterator.hasNext()) {
                                DynamicObject entryRow = iterator.next();
                                long id = (long) entryRow.getPkValue();
                                LOGGER.debug("Row next ID1:{},number1:{}", id, number);
                                if (!entryIds.contains(id)) {
                                    iterator.remove();
                                }
                            }
                            leftEntitys.add(leftEntity);
                        }
                        LOGGER.info("loop filterEntry task coast: {}.", System.currentTimeMillis() - start);
                    } else {
                        // 子单据
                        String number = configNode.getDynamicObject("sonentity").getString("number");
                        if (HRStringUtils.isNotEmpty(rule)) {
                            qFilters.add(convertJsonToQFilter(number, rule));
                        }
                        // For a sub-document node each link row adds a filter of sonfield in the
                        // values of parentfield from the previous level, where a reference value
                        // contributes its primary key; with parent objects whose parentfield holds
                        // records 11 and 12, the filter becomes sonfield in (11, 12).
                        for (DynamicObject linkRow : linkRows) {
                            String parentField = linkRow.getString("parentfield");
                            String sonField = linkRow.getString("sonfield");
                            List<Object> parentFieldValues = dyList.stream().map(item -> {
                                if (item.get(parentField) instanceof DynamicObject) {
                                    return item.getDynamicObject(parentField).getPkValue();
                                }
                                return item.get(parentField);
                            }).collect(Collectors.toList());
                            qFilters.add(new QFilter(sonField, QCP.in, parentFieldValues));
                        }
                        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(number);
                        // 优化获取逻辑
                        Set<String> currentFields = Sets.newHashSetWithExpectedSize(16);
                        // getCurrentField chooses the fields to select, runs the query and appends
                        // the loaded son records to leftEntitys.
                        getCurrentField(keywordMappingDyColl, tplConfigService, configNode, qFilters, leftEntitys, hrBaseServiceHelper, currentFields,
                            cachEntityFieldMap, groupTplConfigByParentId);
                    }
                    i++;
                    // When this node is not the target, its records become dyList for the next
                    // level; results go into resultList directly, so the recursive return value is
                    // not used. Once the target is reached its records are appended and this level
                    // returns, skipping its remaining siblings.
                    if (pkValue != entityId) {
                        getRelateEntity(leftEntitys, (Long) configNode.getPkValue(), entityId, resultList, filterCondition, keywordMappingDyColl,
                            cachEntityFieldMap, cachEntityDynamicObjects, groupTplConfigByParentId, entityIdFilterConditionMap);
                    } else {
                        resultList.addAll(leftEntitys);
                        return resultList;
                    }
                } else { // 缓存中存在dyList
                    // 取出此entity中查询到的dyList，作为下一层的entity查询筛选条件
                    List<DynamicObject> leftEntitys = cachEntityDynamicObjects.get(pkValue);
                    // A cached node ends the walk the same way as a freshly queried one: at the
                    // target its records are appended, otherwise they feed the next level.
                    if (pkValue == entityId) {
                        resultList.addAll(leftEntitys);
                        return resultList;
                    } else {
                        getRelateEntity(leftEntitys, (Long) configNode.getPkValue(), entityId, resultList, filterCondition, keywordMappingDyColl,
                            cachEntityFieldMap, cachEntityDynamicObjects, groupTplConfigByParentId, entityIdFilterConditionMap);
                    }
                }
            } catch (Exception exception) {
                LOGGER.error("getRelateEntity error", exception);
            }
        }
        return resultList;
    }

    private void getCurrentField(DynamicObjectCollection keywordMappingDyColl, HRBaseServiceHelper tplConfigService, DynamicObject configNode,
        ArrayList<QFilter> qFilters, ArrayList<DynamicObject> leftEntitys, HRBaseServiceHelper hrBaseServiceHelper, Set<String> currentFields,
        HashMap<Long, String> cachEntityFieldMap, Map<Long, List<DynamicObject>> groupTplConfigByParentId) {
        // Builds the select list for this node's son entity once per call and caches it in
        // cachEntityFieldMap under the node id. The list holds what the next level filters on and
        // what the mapping rows read: child entry properties, every parentfield of the child
        // nodes' link rows, and entity fields aimed at this node or at entry nodes directly under
        // it.
        String fieldStr = "";
        // 从缓存取出查询字段
        if (!cachEntityFieldMap.containsKey(configNode.getPkValue())) {
            List<DynamicObject> currentSonEntityArr = groupTplConfigByParentId.get((Long) configNode.getPkValue());
            if (currentSonEntityArr != null && currentSonEntityArr.size() > 0) {
                for (DynamicObject currentSonEntity : currentSonEntityArr) {
                    String isEntry = currentSonEntity.getString("isentry");
                    if (HRStringUtils.equals("1", isEntry)) {
                        String entryNumber = currentSonEntity.getString("entrynumber");
                        String[] split = entryNumber.split("\\.");
                        // Only the second dotted part of a child entry's entrynumber is selected,
                        // meaning the entry property itself.
                        String entryField = split[1];
                        currentFields.add(entryField);
                    }
                    DynamicObjectCollection currentSonEntityFieldColl = currentSonEntity.getDynamicObjectCollection("entryentity");
                    // 原单所有关联字段  公共收集
                    for (DynamicObject currentSonEntityField : currentSonEntityFieldColl) {
                        String currSonEntityParentField = currentSonEntityField.getString("parentfield");
                        currentFields.add(currSonEntityParentField);
                    }
                }
            }
            // 根据变量配置收集查询字段
            for (DynamicObject keywordMapping : keywordMappingDyColl) {
                long relateEntityId = keywordMapping.getLong("relateentityid");
                if (relateEntityId == 0) {
                    continue;
                }
                String entityField = keywordMapping.getString("entityfield");
                // 条件1 relateEntityId 和 entryEntity的pk相同，取entityfield的值
                if (relateEntityId == (Long) configNode.getPkValue()) {
                    currentFields.add(entityField);
                }
                // 根据relateEntityId取出在hrcs_tplvariableconfig的dy，判断上一级是否相同, 条件2 分录在原单上需要特殊处理
                DynamicObject relateDy = tplConfigService.queryOne(relateEntityId);
                if (relateDy != null) {
                    String isEntry = relateDy.getString("isentry");
                    long parentid = relateDy.getLong("parentid");
                    if (parentid == (Long) configNode.getPkValue() && HRStringUtils.equals("1", isEntry)) {
                        String[] split = entityField.split("\\.");
                        // For such rows an entityfield like "entry.base.name" adds both
                        // "entry.base" and "entry.base.name", so the referenced record and its
                        // field are loaded; a path of one or two parts adds only itself.
                        if (split.length >= 3) {
                            currentFields.add(split[0] + "." + split[1]);
                        }
                        // 把分录也放进去
                        currentFields.add(entityField);
                    }
                }
            }
            fieldStr = HRCSListUtils.join(currentFields, ",");
            cachEntityFieldMap.put((Long) configNode.getPkValue(), fieldStr);
        } else {
            fieldStr = cachEntityFieldMap.get(configNode.getPkValue());
        }
        LOGGER.info("queryDataSet2 join={}", fieldStr);
        LOGGER.info("queryDataSet2 qFilters={}", qFilters.toString());
        // The loaded records are appended to leftEntitys, which the caller then uses as the next
        // level or as the final result.
        leftEntitys.addAll(Arrays.asList(hrBaseServiceHelper.query(fieldStr, qFilters.toArray(new QFilter[0]))));
    }

    /**
     * @param dy 主实体dy
     * @param entityField entityField
     * @param fieldValue 字段
     * @param targetField targetField
     * @return fieldValueStr
     */
    private String getObject2String(DynamicObject dy, String entityField, Object fieldValue, String targetField, String multLang) {
        // Passes no form number, so date and time masks are looked up under the entity name of dy.
        return getObject2String(dy, entityField, fieldValue, targetField, multLang, null);
    }

    /**
     * 字段取值转换成字符
     * Object类型转换
     *
     * @param dy             主实体dy
     * @param entityField    entityField
     * @param fieldValue     字段
     * @param targetField    targetField
     * @param formEntityNumber 表单number
     * @return fieldValueStr
     */
    private String getObject2String(DynamicObject dy, String entityField, Object fieldValue, String targetField, String multLang,
        String formEntityNumber) {
        // 单值类型字段
        String fieldValueStr = "";
        // Unlike transFieldTypeToStr, this version formats dates and times with the field's
        // configured mask, honours a requested language for locale values and uses the currency
        // precision for amount fields.
        if (fieldValue instanceof DynamicObject) {
            DynamicObject dyn = (DynamicObject) fieldValue;
            if (dyn.containsProperty("name")) {
                fieldValueStr = dyn.getString("name");
            } else if (dyn.containsProperty("billno")) {
                fieldValueStr = dyn.getString("billno");
            } else if (dyn.containsProperty("id")) {
                fieldValueStr = dyn.getString("id");
            }
        } else if (fieldValue instanceof List) {
            // Any List, entry collections included, is printed with its toString.
            fieldValueStr = fieldValue.toString();
        } else if (fieldValue instanceof Date) {
            // 日期类型，根据控件配置的日期格式进行编码
            String number = HRStringUtils.isNotEmpty(formEntityNumber) ? formEntityNumber : dy.getDataEntityType().getName();
            // The mask key is number plus field, where number is formEntityNumber when given and
            // otherwise the entity name of dy; a nested value passed with a form number is
            // therefore looked up under that form.
            String pattern = fieldCach.get(number + "." + targetField);
            if (HRStringUtils.isEmpty(pattern)) {
                pattern = HRCSEContractServiceHelper.getTimeMask(number, targetField);
                fieldCach.put(number + "." + targetField, pattern);
            }
            if (HRStringUtils.isEmpty(pattern)) {
                pattern = "yyyy-MM-dd";
            } else {
                // The mask becomes a Java date pattern by replacing YYYY with yyyy and DD with dd,
                // e.g. "YYYY-MM-DD" becomes "yyyy-MM-dd"; with no mask the fixed yyyy-MM-dd is
                // used.
                pattern = pattern.replace("YYYY", "yyyy").replace("DD", "dd");
            }
            fieldValueStr = HRDateTimeUtils.format((Date) fieldValue, pattern);
        } else if (fieldValue instanceof OrmLocaleValue) {
            if (HRStringUtils.isEmpty(multLang)) {
                fieldValueStr = ((OrmLocaleValue) (fieldValue)).getLocaleValue();
            } else {
                try {
                    // If that language cannot be read, the exception is swallowed and the current
                    // locale's text is used.
                    fieldValueStr = ((OrmLocaleValue) (fieldValue)).get(multLang);
                } catch (Exception exception) {
                    // 防止取不到对应多语言字段，捕获异常，使用当前语言
                    fieldValueStr = ((OrmLocaleValue) (fieldValue)).getLocaleValue();
                }
            }
        } else if (fieldValue instanceof Boolean) {
            fieldValueStr = Boolean.toString((Boolean) fieldValue);
        } else if (fieldValue instanceof Integer) {
            Integer value = (Integer) fieldValue;
            String number = HRStringUtils.isNotEmpty(formEntityNumber) ? formEntityNumber : dy.getDataEntityType().getName();
            IDataEntityProperty targetProperty = dy.getDataEntityType().getProperties().get(targetField);
            // Time fields hold seconds from midnight as an Integer, with -1 meaning no value; for
            // example 3725 gives hh 1, mm 2 and ss 5, shown as "01:02:05" under an "HH:mm:ss"
            // mask. Other integers are printed as they are.
            if (targetProperty instanceof TimeProp) { // 时间字段值转义
                if (value == -1) { // -1表示该时间字段为空
                    return "";
                }
                String pattern = fieldCach.get(number + "." + targetField);
                if (HRStringUtils.isEmpty(pattern)) {
                    pattern = HRCSEContractServiceHelper.getTimeMask(number, targetField);
                    fieldCach.put(number + "." + targetField, pattern);
                }
                if (HRStringUtils.isEmpty(pattern)) {
                    // Without a configured mask the localized resource HRCSKeywordMappingService_0
                    // serves as the pattern.
                    pattern = ResManager.loadKDString("HH时mm分ss秒", "HRCSKeywordMappingService_0", "hrmp-hrcs-mservice");
                }
                // 取到秒 转化
                int hh = value / (60 * 60);
                int mm = (value - hh * 60 * 60) / 60;
                int ss = value - hh * 60 * 60 - mm * 60;
                fieldValueStr = getFormatTimeValue(hh, mm, ss, pattern);
            } else {
                fieldValueStr = ((Integer) fieldValue).toString();
            }
        } else if (fieldValue instanceof Long) {
            fieldValueStr = ((Long) fieldValue).toString();
        } else if (fieldValue instanceof BigDecimal) {
            IDataEntityProperty property = dy.getDataEntityType().getProperties().get(targetField);
            // Amount fields take their scale from amtprecision of the currency in their control
            // property, defaulting to 2, and keep trailing zeros, so 100 at precision 2 shows as
            // "100.00". If dy lacks the currency property, the ORMDesignException is logged as a
            // warning and the default is kept.
            if (property instanceof AmountProp) {
                AmountProp amountfield = (AmountProp) property;
                String controlPropName = amountfield.getControlPropName();
                int amtPrecision = 2;
                if (HRStringUtils.isNotEmpty(controlPropName)) {
                    try {
                        DynamicObject currency = dy.getDynamicObject(controlPropName);
                        if (currency != null) {
                            amtPrecision = (Integer) currency.get("amtprecision");
                        }
                    } catch (ORMDesignException exception) {
                        // 为了防止实体中带币别字段实体，但是dy未加载币别字段时，会出现错误，捕获后使用默认值
                        LOGGER.warn("getObject2String warn: currency is not found.");
                    }
                }
                fieldValueStr = ((BigDecimal) fieldValue).setScale(amtPrecision, RoundingMode.HALF_DOWN).toPlainString();
            } else {
                // Other decimals follow the same two-place HALF_DOWN rounding with trailing zeros
                // stripped as in transFieldTypeToStr.
                fieldValueStr = ((BigDecimal) fieldValue).setScale(2, RoundingMode.HALF_DOWN).stripTrailingZeros().toPlainString();
            }
        } else {
            fieldValueStr = (String) fieldValue;
        }
        if (null == fieldValueStr || "null".equals(fieldValueStr)) {
            fieldValueStr = "";
        }

        // 多选框字段处理
        DynamicProperty property = null;
        try {
            // The combo lookup uses entityField on dy's own type, so for nested paths dy must be
            // the object owning the last segment, which entryEntity and baseDataEntity pass in.
            property = dy.getDynamicObjectType().getProperty(entityField);
            if (property instanceof ComboProp) {
                ComboProp comboProp = (ComboProp) property;
                if (HRStringUtils.isNotBlank(fieldValueStr)) {
                    List<String> checkItemList = Arrays.stream(fieldValueStr.split(",")).filter(item -> HRStringUtils.isNotBlank(item))
                        .collect(Collectors.toList());
                    Map<String, String> comboMap = new HashMap<>(comboProp.getComboItems().size());
                    for (ValueMapItem comboItem : comboProp.getComboItems()) {
                        comboMap.put(comboItem.getValue(), comboItem.getName().getLocaleValue());
                    }
                    checkItemList = checkItemList.stream().map(item -> comboMap.getOrDefault(item, item)).collect(Collectors.toList());
                    fieldValueStr = String.join(",", checkItemList);
                }
            }
        } catch (Exception exception) {
            LOGGER.error("getObject2String exception:", exception);
            if (property != null) {
                LOGGER.info("getObject2String exception:{}", property.getClass().getName());
            }
        }
        return fieldValueStr;
    }

    /**
     * Pads each part to two digits and substitutes them into the pattern, then replaces every "a"
     * with the morning or afternoon resource text depending on whether hh is below 12. For hh 9,
     * mm 5, ss 30 and "HH:mm:ss" the result is "09:05:30"; hh 14 with "a HH:mm" gives the
     * afternoon text before "14:05".
     */
    private String getFormatTimeValue(int hh, int mm, int ss, String pattern) {
        // 补齐0
        String hhStr = "";
        String mmStr = "";
        String ssStr = "";
        if (hh < 10) {
            hhStr = "0" + hh;
        } else {
            hhStr = hh + "";
        }
        if (mm < 10) {
            mmStr = "0" + mm;
        } else {
            mmStr = mm + "";
        }
        if (ss < 10) {
            ssStr = "0" + ss;
        } else {
            ssStr = ss + "";
        }
        String timeText = pattern.replace("HH", hhStr).replace("mm", mmStr).replace("ss", ssStr);
        if (timeText.contains("a")) {
            if (hh < 12) {
                timeText = timeText.replace("a", ResManager.loadKDString("上午", "HRCSKeywordMappingService_1", "hrmp-hrcs-mservice"));
            } else {
                timeText = timeText.replace("a", ResManager.loadKDString("下午", "HRCSKeywordMappingService_2", "hrmp-hrcs-mservice"));
            }
        }
        return timeText;
    }

    /**
     * 将json转为QFilter
     * json为空时返回null
     *
     * @param entityNumber entityNumber
     * @param dataRuleJson 数据规则json
     * @return QFilter
     */
    private static QFilter convertJsonToQFilter(String entityNumber, String dataRuleJson) {
        // Returns null for empty JSON; the rule callers check the rule first and getFieldValue
        // checks the result for null. At every call here the first argument receives an entity
        // number, which HRPermCommonUtil uses to read the condition's fields.
        if (HRStringUtils.isEmpty(dataRuleJson)) {
            return null;
        }
        return HRPermCommonUtil.getQFilterFromFilterCondition(entityNumber, dataRuleJson);
    }

    /**
     * 子模板服务中，模板子实体的EntryProp过滤之filtercondition
     *
     * @param subEntityDyn    子实体dy
     * @param relateEntityId  relateEntityId
     * @param filterCondition filterCondition
     */
    private void filterSubEntityByCondition(DynamicObject subEntityDyn, Long relateEntityId, String filterCondition) {
        // filterCondition is JSON keyed by config node id as text; only the part under
        // relateEntityId is used, serialized again and parsed into a FilterCondition. An empty
        // part, or a condition without rows, leaves the object unchanged.
        Map<String, String> conditionMap = (Map<String, String>) SerializationUtils.fromJsonString(filterCondition, Map.class);
        String condition = SerializationUtils.toJsonString(conditionMap.get(relateEntityId.toString()));
        if (HRStringUtils.isEmpty(condition)) {
            return;
        }
        FilterCondition fc = SerializationUtils.fromJsonString(condition, FilterCondition.class);
        if (fc == null || CollectionUtils.isEmpty(fc.getFilterRow())) return;

        // The config node decides how to filter: for an entry node, rows of the entry named by the
        // second part of entrynumber that fail the condition are removed in place.
        DynamicObject tplConfig = KeywordMappingServiceHelper.getTplVariableConfig(relateEntityId);
        if (tplConfig == null) return;

        String isEntry = tplConfig.getString("isentry");
        if ("1".equals(isEntry)) {
            // 子实体是分录，过滤分录行
            String entryNumber = tplConfig.getString("entrynumber");
            if (HRStringUtils.isEmpty(entryNumber)) return;
            String[] split = entryNumber.split("\\.");
            String entryField = split[1];
            DynamicObjectCollection entryColl = subEntityDyn.getDynamicObjectCollection(entryField);
            if (entryColl == null || entryColl.isEmpty()) return;
            // 过滤不满足条件的分录行
            entryColl.removeIf(entryRow -> !matchFilterCondition(entryRow, fc));
        } else {
            // 非分录子实体，验证单据头是否匹配过滤条件
            if (!matchFilterCondition(subEntityDyn, fc)) {
                LOGGER.info("filterSubEntityByCondition: subEntity does not match filterCondition, relateEntityId={}", relateEntityId);
            }
        }
    }

    /**
     * 判断dy是否匹配FilterCondition中所有filterRow的条件（AND逻辑）
     *
     * @param dy 待判断的动态对象
     * @param fc 过滤条件对象
     * @return 是否匹配
     */
    private boolean matchFilterCondition(DynamicObject dy, FilterCondition fc) {
        // Every row must hold, as an AND; rows without a field name are skipped, and no rows at
        // all count as a match.
        List<SimpleFilterRow> filterRows = fc.getFilterRow();
        if (CollectionUtils.isEmpty(filterRows)) return true;

        for (SimpleFilterRow row : filterRows) {
            String fieldName = row.getFieldName();
            String compareType = row.getCompareType();
            List<FilterValue> values = row.getValue();
            if (HRStringUtils.isEmpty(fieldName)) continue;

            Object actualValue = getNestedValue(dy, fieldName);
            if (!compareValue(actualValue, compareType, values)) return false;
        }
        return true;
    }

    /**
     * 获取DynamicObject中嵌套字段的值，支持点分隔路径如 qbdj.glcbzx
     *
     * @param dy        动态对象
     * @param fieldPath 字段路径
     * @return 字段值
     */
    private Object getNestedValue(DynamicObject dy, String fieldPath) {
        // Follows the dotted path one property at a time and returns null as soon as a step is
        // null, is not a DynamicObject or lacks the property; for "a.b", dy.a must be an object
        // that has b.
        String[] parts = fieldPath.split("\\.");
        Object current = dy;
        for (String part : parts) {
            if (current == null) return null;
            if (!(current instanceof DynamicObject)) return null;
            DynamicObject currentDy = (DynamicObject) current;
            if (!currentDy.getDataEntityType().getProperties().containsKey(part)) return null;
            current = currentDy.get(part);
        }
        return current;
    }

    /**
     * 比较字段值与过滤条件（对比值始终为String类型）
     *
     * @param actualValue  实际字段值
     * @param compareType  比较类型
     * @param filterValues 过滤条件值列表
     * @return 是否匹配
     */
    private boolean compareValue(Object actualValue, String compareType, List<FilterValue> filterValues) {
        // Values are compared as strings, and a reference object is reduced to its primary key, so
        // a basedata record with id 100 matches a filter value "100". An empty compareType imposes
        // no condition.
        if (HRStringUtils.isEmpty(compareType)) return true;
        String actualStr = actualValue == null ? "" : actualValue.toString();
        if (actualValue instanceof DynamicObject) {
            // BaseData 获取 ID
            DynamicObject bd = (DynamicObject) actualValue;
            actualStr = String.valueOf(bd.getPkValue());
        }
        switch (compareType) {
            case "0": // =
            case "17":
                // With no filter values, the equality codes match only an empty actual value and
                // the inequality codes only a non-empty one.
                if (CollectionUtils.isEmpty(filterValues)) return HRStringUtils.isEmpty(actualStr);
                for (FilterValue fv : filterValues) {
                    if (fv.getValue() != null && fv.getValue().toString().equals(actualStr)) return true;
                }
                return false;
            case "1": // !=
            case "18": // a not b and not c
                if (CollectionUtils.isEmpty(filterValues)) return HRStringUtils.isNotEmpty(actualStr);
                for (FilterValue fv : filterValues) {
                    if (fv.getValue() != null && fv.getValue().toString().equals(actualStr)) return false;
                }
                return true;
            case "6": // LIKE
                // LIKE is a substring test against the first filter value only; "abc" matches a
                // value of "b", and no values at all match everything.
                if (CollectionUtils.isEmpty(filterValues)) return true;
                String likeVal = filterValues.get(0).getValue() == null ? "" : filterValues.get(0).getValue().toString();
                return actualStr.contains(likeVal);
            case "10": // IS NULL
                return actualValue == null || HRStringUtils.isEmpty(actualStr);
            case "11": // IS NOT NULL
                return actualValue != null && HRStringUtils.isNotEmpty(actualStr);
            case "14": // IN
                // IN and NOT IN with an empty value list do not filter anything out.
                if (CollectionUtils.isEmpty(filterValues)) return true;
                for (FilterValue fv : filterValues) {
                    if (fv.getValue() != null && fv.getValue().toString().equals(actualStr)) return true;
                }
                return false;
            case "15": // NOT IN
                if (CollectionUtils.isEmpty(filterValues)) return true;
                for (FilterValue fv : filterValues) {
                    if (fv.getValue() != null && fv.getValue().toString().equals(actualStr)) return false;
                }
                return true;
            default:
                // 不支持的比较类型，默认不过滤
                LOGGER.warn("compareValue: unsupported compareType={}, fieldValue={}", compareType, actualStr);
                return true;
        }
    }

    /**
     * 获取：对应实体字段值
     * 如果mainEntityFlag 为1，则表示是最外层实体，直接取最外层实体，进行filtercondition过滤
     * 如果mainEntityFlag 不为1，则表示是嵌套实体，传参dy即为嵌套实体数据，只需根据字段路径取出数据
     *
     * @param entityNumber  实体
     * @param entity 对象
     * @param entityField  字段
     * @param split 字段分割
     * @param resultList  集合
     */
    private ArrayList<String> getFieldValue(String entityNumber, DynamicObject entity, String entityField, String filterCondition,
        String[] split, int i, ArrayList<String> resultList, String mainEntityFlag, String rootId, String multLang) {
        // Appends the text values of one object for entityField to resultList; getFieldMap reads
        // only that list, not the returned value. An empty split returns at once without adding
        // anything.
        if (split.length < 1) {
            return null;
        }
        LOGGER.info("entityNumber:{},entityField:{}", entityNumber, entityField);
        // For the main entity with a filterCondition, the condition stored under rootId is applied
        // by querying the entity for this record's id, so a record failing it adds nothing; a
        // filterCondition without a rootId part returns early, also adding nothing. Without a
        // condition the field path is read from the object in memory.
        if ("1".equals(mainEntityFlag)) {
            QFilter qFilter = null;
            if (HRStringUtils.isNotEmpty(filterCondition)) {
                // json转 map
                Map<String, String> conditionMap = (Map<String, String>) SerializationUtils.fromJsonString(filterCondition, Map.class);
                String condition = SerializationUtils.toJsonString(conditionMap.get(rootId));
                if (HRStringUtils.isEmpty(condition)) {
                    return null;
                }
                qFilter = convertJsonToQFilter(entityNumber, condition);
            }
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityNumber);
            if (qFilter != null) {
                // The query selects entityField under the fixed dataset name plus i, and each
                // returned row is converted with entity as the metadata source.
                try (DataSet filterEntity = hrBaseServiceHelper.queryDataSet("entityNumber" + i, entityField,
                    new QFilter[] {qFilter, new QFilter("id", QCP.equals, entity.getLong("id"))})) {
                    while (filterEntity.hasNext()) {
                        Row row = filterEntity.next();
                        Object result = row.get(entityField);
                        resultList.add(getObject2String(entity, entityField, result, entityField, multLang));
                    }
                } catch (Throwable e) {
                    throw e;
                }
            } else {
                if (getMappingFieldValue(entityNumber, entity, entityField, split, resultList, multLang)) {
                    return resultList;
                }
            }
        } else {
            // Related entities are read from memory, since getRelateEntity has already applied
            // their filters when loading them.
            if (getMappingFieldValue(entityNumber, entity, entityField, split, resultList, multLang)) {
                return resultList;
            }
        }
        return resultList;
    }

    private boolean getMappingFieldValue(String entityNumber, DynamicObject entity, String entityField, String[] split,
        ArrayList<String> resultList, String multLang) {
        // Classifies the first path segment with the metadata of entityNumber, so the object is
        // expected to be of that entity. A one-part path converts the value directly, while longer
        // paths descend through entryEntity or baseDataEntity. It returns true only when a null
        // stopped the walk; getFieldValue returns the same list either way.
        int index = 0;
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        IDataEntityProperty firstProperty = properties.get(split[index]);
        if (split.length - 1 == index) {
            if (firstProperty instanceof EntryProp) {
                DynamicObjectCollection collection = entity.getDynamicObjectCollection(split[index]);
                if (collection == null) {
                    return true;
                }
                resultList.add(getObject2String(entity, split[index], collection, split[index], multLang));
            } else if (firstProperty instanceof BasedataProp) {
                DynamicObject reference = entity.getDynamicObject(split[index]);
                if (reference == null) {
                    return true;
                }
                resultList.add(getObject2String(entity, split[index], reference, split[index], multLang));
            } else {
                Object result = entity.get(split[index]);
                if (result == null) {
                    return true;
                }
                resultList.add(getObject2String(entity, split[index], result, split[index], multLang));
            }
        } else {
            // A multi-part path whose first segment is neither an entry nor a reference adds
            // nothing.
            if (firstProperty instanceof EntryProp) {
                DynamicObjectCollection collection = entity.getDynamicObjectCollection(split[index]);
                if (collection == null) {
                    return true;
                }
                entryEntity(split, index, collection, resultList, firstProperty, multLang, entityNumber);
            } else if (firstProperty instanceof BasedataProp) {
                LOGGER.info("split:{},field:{},fieldvalue:{}", split, split[index], entity.get(split[index]));
                DynamicObject reference = entity.getDynamicObject(split[index]);
                if (reference == null) {
                    return true;
                }
                baseDataEntity(split, index, reference, resultList, firstProperty, multLang, entityNumber);
            }
        }
        return false;
    }

    private void entryEntity(String[] split, int index, DynamicObjectCollection collection, ArrayList<String> resultList,
        IDataEntityProperty entryProperty, String multLang) {
        // Delegates with no form number, so dates use masks under each row's own entity name.
        entryEntity(split, index, collection, resultList, entryProperty, multLang, null);
    }

    private void entryEntity(String[] split, int index, DynamicObjectCollection collection, ArrayList<String> resultList,
        IDataEntityProperty entryProperty, String multLang, String formEntityNumber) {
        // index moves to the segment read at this level. On the last segment every row
        // contributes, and a null value becomes an empty string that setWordFieldMapValue drops
        // later; for example "entryentity.amount" over three rows adds three strings.
        index++;
        if (split.length - 1 == index) {
            for (DynamicObject row : collection) {
                Object value = row.get(split[index]);
                resultList.add(getObject2String(row, split[index], value, split[index], multLang, formEntityNumber));
            }
        } else {
            // For deeper paths, the row type of the EntryProp decides whether the next segment is
            // a nested entry or a reference.
            DynamicObjectType dynamicCollectionItemPropertyType = ((EntryProp) entryProperty).getDynamicCollectionItemPropertyType();
            DynamicProperty property = dynamicCollectionItemPropertyType.getProperty(split[index]);
            if (property instanceof EntryProp) {
                for (DynamicObject row : collection) {
                    DynamicObjectCollection nestedRows = row.getDynamicObjectCollection(split[index]);
                    if (nestedRows == null) {
                        continue;
                    }
                    entryEntity(split, index, nestedRows, resultList, property, multLang, formEntityNumber);
                }
            } else if (property instanceof BasedataProp) {
                for (DynamicObject row : collection) {
                    DynamicObject reference = row.getDynamicObject(split[index]);
                    if (reference == null) {
                        continue;
                    }
                    baseDataEntity(split, index, reference, resultList, property, multLang, formEntityNumber);
                }
            }
        }
    }

    private void baseDataEntity(String[] split, int index, DynamicObject reference, ArrayList<String> resultList,
        IDataEntityProperty basedataProperty, String multLang) {
        // Delegates with no form number, so dates use masks under the referenced object's own
        // entity name.
        baseDataEntity(split, index, reference, resultList, basedataProperty, multLang, null);
    }

    private void baseDataEntity(String[] split, int index, DynamicObject reference, ArrayList<String> resultList,
        IDataEntityProperty basedataProperty, String multLang, String formEntityNumber) {
        // Unlike entryEntity, a null last-segment value adds nothing. For deeper paths the next
        // segment is classified with the metadata of the referenced entity, so "org.parent.name"
        // reads org, then parent from the org entity's metadata, then name.
        index++;
        if (split.length - 1 == index) {
            Object value = reference.get(split[index]);
            if (value == null) {
                return;
            }
            resultList.add(getObject2String(reference, split[index], value, split[index], multLang, formEntityNumber));
        } else {
            String baseEntityId = ((BasedataProp) basedataProperty).getBaseEntityId();
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            IDataEntityProperty subEntityProperty = properties.get(split[index]);
            if (subEntityProperty instanceof EntryProp) {
                DynamicObjectCollection nestedRows = reference.getDynamicObjectCollection(split[index]);
                if (nestedRows == null) {
                    return;
                }
                entryEntity(split, index, nestedRows, resultList, subEntityProperty, multLang, formEntityNumber);
            } else if (subEntityProperty instanceof BasedataProp) {
                DynamicObject nestedReference = reference.getDynamicObject(split[index]);
                if (nestedReference == null) {
                    return;
                }
                baseDataEntity(split, index, nestedReference, resultList, subEntityProperty, multLang, formEntityNumber);
            }
        }
    }

    /**
     * 构建通用变量参数类
     *
     * @param varMappingSceneId   varMappingSceneId
     * @param mainEntityNumber 表单number
     * @param mainEntityName   表单name
     * @return Map
     */
    @Override
    public Map<String, Object> buildCommonVariablePageParams(long varMappingSceneId, String mainEntityNumber, String mainEntityName) {
        // Fills a missing number or name from the scene's parententity, then returns mappingEntity
        // as a one-entry map of number to name plus varMappingSceneId. The scene is loaded only
        // when one of the two is missing, and it must exist in that case.
        Map<String, Object> params = new HashMap<>(16);
        HashMap<String, String> mainEntity = new HashMap<>(16);
        if (HRStringUtils.isEmpty(mainEntityNumber) || HRStringUtils.isEmpty(mainEntityName)) {
            DynamicObject varMappingSceneDyn = HRCSESignDBServiceServiceHelper.varMappingSceneService.loadOne("parententity",
                new QFilter[] {new QFilter("id", QCP.equals, varMappingSceneId)});
            DynamicObject parentEntityDyn = varMappingSceneDyn.getDynamicObject("parententity");
            if (HRStringUtils.isEmpty(mainEntityNumber)) {
                mainEntityNumber = parentEntityDyn.getString("number");
            }
            if (HRStringUtils.isEmpty(mainEntityName)) {
                mainEntityName = parentEntityDyn.getString("name");
            }
        }
        mainEntity.put(mainEntityNumber, mainEntityName);
        params.put("mappingEntity", mainEntity);
        params.put("varMappingSceneId", varMappingSceneId);
        return params;
    }

    /**
     * @param varMappingSceneId 场景id
     * @return 通用变量列表DynamicObject[]
     */
    @Override
    public DynamicObject[] getCommonVariableBySceneId(long varMappingSceneId) {
        // Returns only the variables of the scene whose enable is "1".
        return HRCSESignDBServiceServiceHelper.commonVariableService.load(new QFilter[] {new QFilter("varmappingscene", QCP.equals, varMappingSceneId), new QFilter("enable", QCP.equals, "1")});
    }

    /**
     * 根据业务场景标识获取通用变量配置
     *
     * @param bizappId bizappId
     * @return 通用变量配置列表DynamicObject[]
     */
    @Override
    public DynamicObject[] getVarMappingSceneByBizappId(String bizappId) {
        // Returns every scene whose bizapp equals bizappId, as fully loaded objects.
        return HRCSESignDBServiceServiceHelper.varMappingSceneService.load(new QFilter[] {new QFilter("bizapp", QCP.equals, bizappId)});
    }

    /**
     * 根据变量IDs获取通用变量配置
     *
     * @param ids ids
     * @return 通用变量配置列表Map<Long, DynamicObject>
     */
    @Override
    public Map<Long, DynamicObject> getCommonVariableById(List<Long> ids) {
        // Keys the loaded variables by id; no result gives an empty map, and requested ids with no
        // record simply have no key.
        DynamicObject[] commonVariableDyns = HRCSESignDBServiceServiceHelper.commonVariableService.load(new QFilter[] {new QFilter("id", QCP.in, ids)});
        if (commonVariableDyns == null || commonVariableDyns.length == 0) {
            return new HashMap<>(0);
        }
        Map<Long, DynamicObject> commonVariableMap = new HashMap<>(16);
        for (DynamicObject commonVariableDyn : commonVariableDyns) {
            commonVariableMap.put(commonVariableDyn.getLong("id"), commonVariableDyn);
        }
        return commonVariableMap;
    }
}
