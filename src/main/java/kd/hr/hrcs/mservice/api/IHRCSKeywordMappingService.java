/*
 * The keyword-mapping service as the host calls it: keeps the keyword mappings of contract templates
 * and resolves template keywords and common variables to text from business data.
 */
package kd.hr.hrcs.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.model.econtract.CheckVariableResp;
import kd.hr.hbp.common.model.econtract.KeyWordMappingParam;

/**
 * 关键字映射（模板变量）服务：模板关键字映射的维护与关键字取值
 */
public interface IHRCSKeywordMappingService {

    /** 删除模板的关键字映射 */
    int deleteKeywordMapping(String formNumber, Long contempDyId);

    /** 查询模板的关键字映射 */
    DynamicObject selectKeywordMapping(String formNumber, Long contempDyId);

    /** 查询模板的关键字映射（含取值实体与过滤条件） */
    DynamicObject selectKeywordMappingWithCondition(String formNumber, Long contempDyId);

    /** 按新关键字集合更新模板的关键字映射 */
    void updateKeywordMapping(Set<String> newFieldSet, String formNumber, Long contempDyId);

    /** 复制旧模板的关键字映射到新模板 */
    void copyKeywordMappingFromOldToNew(Set<String> newFieldSet, String formNumber, Long contempDyId, Long contempNewId);

    /** 关键字-实体字段 */
    Map<String, String> getEntitySelectFieldMap(DynamicObject dynamicObject);

    /** 未设置实体字段的关键字 */
    List<String> checkKeywordMapping(String formNumber, Long contempDyId);

    /** 已废弃 */
    @Deprecated
    Map<String, String> getMapFromKeywordMappingConfig();

    /** 按映射行从数据中取关键字的值 */
    Map<String, String> getRealReplacedMap(List<DynamicObject> dyList, DynamicObjectCollection keywordMappingDyColl);

    /** 生成关键字替换值 */
    Map<String, String> getKeyWordReplacedMap(List<DynamicObject> dyList, DynamicObject keywordMappingDy, String mainentity);

    /** 按主实体数据id生成变量值 */
    Map<Long, String> getKeyWordRepMapWithCustom(long varMappingSceneId, long mainEntityBusiDataId, List<Long> paramIds,
        Map<String, String> customizeKVs);

    /** 按主实体数据id生成变量值，子实体优先取传入的数据 */
    Map<Long, String> getKeyWordRepMapWithCustom(long varMappingSceneId, long mainEntityBusiDataId,
        Map<String, DynamicObject> subEntityDyMap, List<Long> paramIds, Map<String, String> customizeKVs);

    /** 按主实体数据生成变量值 */
    Map<Long, String> getKeyWordRepMapWithCustomByDyn(long varMappingSceneId, DynamicObject mainEntityBusiDataDyn,
        List<Long> paramIds, Map<String, String> customizeKVs);

    /** 按主实体数据生成变量值，子实体优先取传入的数据 */
    Map<Long, String> getKeyWordRepMapWithCustomByDyn(long varMappingSceneId, DynamicObject mainEntityBusiDataDyn,
        Map<String, DynamicObject> subEntityDyMap, List<Long> paramIds, Map<String, String> customizeKVs);

    /** 按主实体数据（为空时按id加载）生成变量值 */
    Map<Long, String> getKeyWordRepMapWithCustomByDyn(long varMappingSceneId, long mainEntityBusiDataId,
        DynamicObject mainEntityBusiDataDyn, List<Long> paramIds, Map<String, String> customizeKVs);

    /** 生成关键字替换值，含自定义关键字 */
    Map<String, String> getKeyWordRepMapWithCust(List<DynamicObject> dyList, DynamicObject keywordMappingDy, String formNumber,
        Map<String, String> customizeKVs);

    /** 校验模板文件的关键字 */
    CheckVariableResp keyWordCheck(String url, boolean isTempFile);

    /** 关键字匹配常用变量 */
    KeyWordMappingParam matchingVariable(List<String> keywords, String mainEntityNumber);

    /** 获取关键字与变量映射配置 */
    KeyWordMappingParam getKeyWordMapping(String mainEntityNumber, Long mainContempId, Long contempId);

    /** 保存关键字与变量映射配置 */
    Object saveContempMapping(KeyWordMappingParam keyWordMappingParam);

    /** 删除关键字与变量映射配置 */
    int deleteContempMapping(String mainEntityNumber, Long mainContempId, Long contempId);

    /** 构建常用变量页面参数 */
    Map<String, Object> buildCommonVariablePageParams(long varMappingSceneId, String mainEntityNumber, String mainEntityName);

    /** 场景下启用的常用变量 */
    DynamicObject[] getCommonVariableBySceneId(long varMappingSceneId);

    /** 业务应用的变量映射场景 */
    DynamicObject[] getVarMappingSceneByBizappId(String bizappId);

    /** 按id获取常用变量 */
    Map<Long, DynamicObject> getCommonVariableById(List<Long> ids);
}
