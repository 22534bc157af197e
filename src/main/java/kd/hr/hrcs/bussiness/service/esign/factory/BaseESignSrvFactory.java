/*
 * Creates each task object of a provider from the plugin class configured for its interface (the
 * interface's simple name, e.g. "InitiateSignTask", maps to a class name). A plugin class takes the
 * app's settings in its constructor. An interface with no plugin configured, or a plugin that cannot
 * be created, is reported as a KDBizException. A sign task started through the factory records the
 * contract's sign flow, bound to the app config it was started with.
 */
package kd.hr.hrcs.bussiness.service.esign.factory;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.api.BatchInitiateSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CancelSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CorpSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.DisuseSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.DownLoadSignFile;
import kd.hr.hrcs.bussiness.service.esign.api.InitiateSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.ObtainSignLink;
import kd.hr.hrcs.bussiness.service.esign.api.QuerySignTask;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;

/**
 * 电子签服务工厂：按服务商配置的接口实现插件创建任务对象
 */
public class BaseESignSrvFactory implements ESignSrvFactory {

    private final ESignAppInfo appInfo;
    private final Map<String, String> instanceMap;

    /**
     * @param appInfo     应用信息
     * @param instanceMap 接口名 -> 实现插件类名
     */
    public BaseESignSrvFactory(ESignAppInfo appInfo, Map<String, String> instanceMap) {
        this.appInfo = appInfo;
        this.instanceMap = instanceMap;
    }

    @Override
    public InitiateSignTask getInitiateSignTask() {
        InitiateSignTask initiateSignTask = create(InitiateSignTask.class);
        return signReqParam -> {
            SignRespParam signRespParam = initiateSignTask.toSign(signReqParam);
            new SignFlowService().create(signRespParam.getContractNo(), appInfo.getAppCfgId());
            return signRespParam;
        };
    }

    @Override
    public ObtainSignLink getObtainSignLink() {
        return create(ObtainSignLink.class);
    }

    @Override
    public CorpSignTask getCorpSignTask() {
        return create(CorpSignTask.class);
    }

    @Override
    public DownLoadSignFile getDownLoadSignFile() {
        return create(DownLoadSignFile.class);
    }

    @Override
    public CancelSignTask getCancelSignTask() {
        return create(CancelSignTask.class);
    }

    @Override
    public QuerySignTask getQuerySignTask() {
        return create(QuerySignTask.class);
    }

    @Override
    public DisuseSignTask getDisuseSignTask() {
        return create(DisuseSignTask.class);
    }

    @Override
    public BatchInitiateSignTask getBatchInitiateSignTask() {
        return create(BatchInitiateSignTask.class);
    }

    private <T> T create(Class<T> srvInterface) {
        String plugin = instanceMap.get(srvInterface.getSimpleName());
        if (plugin == null) {
            throw new KDBizException("e-signature provider " + appInfo.getSpId() + " has no plugin for "
                    + srvInterface.getSimpleName());
        }
        try {
            return srvInterface.cast(Class.forName(plugin).getConstructor(ESignAppInfo.class).newInstance(appInfo));
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDBizException("e-signature plugin " + plugin + " is not available: " + e);
        }
    }
}
