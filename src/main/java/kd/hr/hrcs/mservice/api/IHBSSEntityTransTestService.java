/*
 * The entity-transfer test service: two sample batch entry points over maps from entityNumber$type keys to
 * lists of ids or records, each answering with a response code.
 */
package kd.hr.hrcs.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 实体加载测试服务
 */
public interface IHBSSEntityTransTestService {

    /**
     * 校验迁移批次数据
     *
     * @param map 实体编码$类型 -> 数据
     * @return 处理结果
     */
    Map<String, Object> testExceptionData(Map<String, List<Object>> map);

    /**
     * 处理实体管控批次数据
     *
     * @param map 实体编码$类型 -> 数据
     * @return 处理结果
     */
    Map<String, Object> processOrderDataBatch(Map<String, List<Object>> map);
}
