/*
 * A factory of one e-signature provider's task objects, each bound to one app's settings.
 */
package kd.hr.hrcs.bussiness.service.esign.factory;

import kd.hr.hrcs.bussiness.service.esign.api.BatchInitiateSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CancelSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CorpSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.DisuseSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.DownLoadSignFile;
import kd.hr.hrcs.bussiness.service.esign.api.InitiateSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.ObtainSignLink;
import kd.hr.hrcs.bussiness.service.esign.api.QuerySignTask;

/**
 * 电子签服务工厂
 */
public interface ESignSrvFactory {

    /**
     * In BaseESignSrvFactory the returned task also records the contract's sign flow with the app
     * config id after the provider answers.
     */
    InitiateSignTask getInitiateSignTask();

    /**
     * In BaseESignSrvFactory, this and each getter below build a new plugin instance on every
     * call. They throw KDBizException when no plugin is configured for the interface or the plugin
     * cannot be created.
     */
    ObtainSignLink getObtainSignLink();

    CorpSignTask getCorpSignTask();

    DownLoadSignFile getDownLoadSignFile();

    CancelSignTask getCancelSignTask();

    QuerySignTask getQuerySignTask();

    DisuseSignTask getDisuseSignTask();

    BatchInitiateSignTask getBatchInitiateSignTask();
}
