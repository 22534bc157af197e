/*
 * Decides which import/export page version to use by checking hies_switchregistry for rows tied to
 * a fixed entity key. With no rows, the result is HRHiesVersionResp(false), logged as the new
 * version. With rows, or if the query throws, the result is HRHiesVersionResp(true), logged as the
 * old version.
 */
package kd.hr.hrcs.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.hies.HRHiesVersionResp;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hrcs.mservice.api.IHRCSHiesVersionService;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 引入引出页面版本校验服务：无开关注册数据时使用新版本，否则或查询异常时使用旧版本
 **/
public class HRCSHiesVersionService implements IHRCSHiesVersionService {
    private static final Log LOGGER = LogFactory.getLog(HRCSHiesVersionService.class);

    @Override
    public HRHiesVersionResp getVersion() {
        try {
            HRBaseServiceHelper switchRegistryService = new HRBaseServiceHelper("hies_switchregistry");
            // Only whether any matching row exists matters here. The selected field values are
            // never read.
            DynamicObject[] switchRegistryDyns = switchRegistryService.queryOriginalArray("optype,oldop,newop,permitem,enablestatus",
                    new QFilter[]{HRQFilterHelper.buildEql("entity", "2XBQMQE=8S16")});
            if (ArrayUtils.isEmpty(switchRegistryDyns)) {
                LOGGER.info("HRCSHiesVersionService open new version");
                return new HRHiesVersionResp(false);
            } else {
                return oldVersion();
            }
        } catch (Exception ex) {
            // Any exception, including a failed registry lookup, falls back to the same true flag
            // as the old-version path.
            return fail(ex);
        }
    }

    private static HRHiesVersionResp fail(Exception ex) {
        LOGGER.warn("HRCSHiesVersionService query fail, errmsg={}", ex.getMessage(), ex);
        return new HRHiesVersionResp(true);
    }

    private static HRHiesVersionResp oldVersion() {
        LOGGER.info("HRCSHiesVersionService open old version");
        return new HRHiesVersionResp(true);
    }
}
