/*
 * Runs the HR contract e-signature operations. Each public method checks its SignReqParam,
 * resolves a provider factory through getESignSrvFactory, and hands the work to the task object
 * that factory returns: initiate, sign, query, cancel, download, abolish or batch sign. The
 * factory is chosen in a fixed order: the enable flag on provider record 1030_S in hrcs_esignspmgr
 * comes first, then the sign configuration stored on the contract's sign flow, then the online
 * factory for the legal entity. Seal and subject checks use either local seal records or remote
 * ESignIntegrationService calls, depending on that same flag. Checks report failure as a non-blank
 * message and success as an empty string. No state is kept between calls, so every call reads the
 * configuration again.
 */
package kd.hr.hrcs.mservice;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.result.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hbp.common.util.HRAssert;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.econtract.HRCSEContemplateServiceHelper;
import kd.hr.hrcs.bussiness.service.esign.ESignConstants;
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
import kd.hr.hrcs.bussiness.service.esign.factory.BaseESignSrvFactory;
import kd.hr.hrcs.bussiness.service.esign.factory.ESignSrvFactory;
import kd.hr.hrcs.bussiness.service.esign.factory.ServiceRouter;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSESignAppCfgServiceHelper;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSESignCOSealMgrServiceHelper;
import kd.hr.hrcs.common.constants.SignType;
import kd.hr.hrcs.mservice.api.IHRCSEContractService;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only the static logger. Every SignFlowService used here is created per call, so instances
 * can be shared across requests.
 */
public class HRCSESignService implements IHRCSEContractService {

    private static final Log LOGGER = LogFactory.getLog(HRCSESignService.class);

    /**
     * Runs checkSealExists first and turns a non-blank result into a KDBizException, so no sign
     * task starts when a required seal is missing or unauthorized. That check also asserts
     * lawEntityId, templateId and autoSign, which makes them preconditions here too.
     */
    @Override
    public SignRespParam toSign(SignReqParam signReqParam) {
        // 0-校验公司有无对应的印章
        String checkSealExistsResult = checkSealExists(signReqParam);
        if (HRStringUtils.isNotBlank(checkSealExistsResult)) {
            throw new KDBizException(new ErrorCode("kd.hr.hrcs.mservice.HRCSESignService.toSign", checkSealExistsResult), new Object[0]);
        }
        // 1-初始化签署任务
        InitiateSignTask signTaskService = getInitiateSignTask(signReqParam, null);
        // 2-调起签署流程
        return signTaskService.toSign(signReqParam);
    }

    /**
     * Performs no argument checks. The contract number both selects the factory, through any sign
     * config bound to the contract, and is passed on to the link request.
     */
    @Override
    public SignRespParam getHandSignUrl(String contractNo, SignReqParam signReqParam) {
        LOGGER.info("getHandSignUrl contractNo={}", contractNo);
        ObtainSignLink obtainSignLink = getESignSrvFactory(signReqParam, contractNo).getObtainSignLink();
        return obtainSignLink.getHandSignUrl(contractNo, signReqParam);
    }

    /**
     * The seal check runs before the asserts below, so a missing lawEntityId or templateId is
     * reported by checkSealExists's own assertions before this method's. A failed check throws
     * instead of returning a response.
     */
    @Override
    public SignRespParam signNew(SignReqParam signReqParam, String contractNo) {
        // 0-校验公司有无对应的印章
        String checkSealExistsResult = checkSealExists(signReqParam);
        if (HRStringUtils.isNotBlank(checkSealExistsResult)) {
            throw new KDBizException(new ErrorCode("kd.hr.hrcs.mservice.HRCSESignService.signNew", checkSealExistsResult), new Object[0]);
        }
        LOGGER.info("signNew contractNo={} signReqParam={}", contractNo, signReqParam);
        HRAssert.notNull(signReqParam.getLawEntityId(), "signReqParam param[lawEntityId] can not be null", new Object[0]);
        HRAssert.notNull(signReqParam.isAutoSign(), "signReqParam param[autoSign] can not be null", new Object[0]);
        HRAssert.notBlank(contractNo, "signReqParam param[contractNo] must not be blank", new Object[0]);

        // Routing by contract number lets a contract bound to a specific sign configuration keep
        // using that provider, even if the online configuration for the legal entity has changed
        // since.
        CorpSignTask corpSignTask = getESignSrvFactory(signReqParam, contractNo).getCorpSignTask();
        return corpSignTask.sign(signReqParam, contractNo);
    }

    /**
     * Validates the same three inputs as the other new-style methods, then returns the provider's
     * preview and download response for the contract without touching local records.
     */
    @Override
    public SignRespParam getPrevAndDownNew(SignReqParam signReqParam, String contractNo) {
        LOGGER.info("getPrevAndDownNew contractNo={} signReqParam={}", contractNo, signReqParam);
        HRAssert.notNull(signReqParam.getLawEntityId(), "signReqParam param[lawEntityId] can not be null", new Object[0]);
        HRAssert.notNull(signReqParam.isAutoSign(), "signReqParam param[autoSign] can not be null", new Object[0]);
        HRAssert.notBlank(contractNo, "signReqParam param[contractNo] must not be blank", new Object[0]);

        DownLoadSignFile downLoadSignFile = getESignSrvFactory(signReqParam, contractNo).getDownLoadSignFile();
        return downLoadSignFile.getPrevAndDown(signReqParam, contractNo);
    }

    /**
     * Returns the provider's cancel result directly. This method writes no local status, so any
     * update of local sign records is left to the provider task.
     */
    @Override
    public boolean cancelNew(SignReqParam signReqParam, String contractNo) {
        LOGGER.info("cancelNew contractNo={} signReqParam={}", contractNo, signReqParam);
        HRAssert.notNull(signReqParam.getLawEntityId(), "signReqParam param[lawEntityId] can not be null", new Object[0]);
        HRAssert.notNull(signReqParam.isAutoSign(), "signReqParam param[autoSign] can not be null", new Object[0]);
        HRAssert.notBlank(contractNo, "signReqParam param[contractNo] must not be blank", new Object[0]);

        CancelSignTask cancelSignTask = getESignSrvFactory(signReqParam, contractNo).getCancelSignTask();
        return cancelSignTask.cancel(signReqParam, contractNo);
    }

    /**
     * Logs the masked request and returns the fixed code "2" for every input. No provider or
     * database is consulted.
     */
    @Override
    public String getAuthStatus(SignReqParam signReqParam) {
        printLog("getAuthStatus", signReqParam);
        return "2";
    }

    /**
     * Skips the argument checks done by contractSignStatusNew. Only a true result from the
     * provider writes locally, marking the person's sign status on the sign flow for this
     * contract. A false result leaves the local record unchanged.
     */
    @Override
    public boolean signStatus(SignReqParam signReqParam, String contractNo) {
        LOGGER.info("signStatus contractNo={}", contractNo);
        printLog("signStatus", signReqParam);
        QuerySignTask querySignTask = getESignSrvFactory(signReqParam, contractNo).getQuerySignTask();
        boolean isSign = querySignTask.signStatus(signReqParam, contractNo);
        if (isSign) {
            SignFlowService signFlowService = new SignFlowService();
            signFlowService.updatePerosnSignStatus(contractNo, true);
        }
        return isSign;
    }

    /**
     * Works like signStatus, but asks the provider for contract-level status and on true updates
     * the contract sign status rather than the person's.
     */
    @Override
    public boolean contractSignStatusNew(SignReqParam signReqParam, String contractNo) {
        LOGGER.info("contractSignStatusNew contractNo={} signReqParam={}", contractNo, signReqParam);
        HRAssert.notNull(signReqParam.getLawEntityId(), "signReqParam param[lawEntityId] can not be null", new Object[0]);
        HRAssert.notNull(signReqParam.isAutoSign(), "signReqParam param[autoSign] can not be null", new Object[0]);
        HRAssert.notBlank(contractNo, "signReqParam param[contractNo] must not be blank", new Object[0]);

        QuerySignTask querySignTask = getESignSrvFactory(signReqParam, contractNo).getQuerySignTask();
        boolean isSign = querySignTask.contractSignStatus(signReqParam, contractNo);
        if (isSign) {
            SignFlowService signFlowService = new SignFlowService();
            signFlowService.updateContractSignStatus(contractNo, true);
        }
        return isSign;
    }

    /**
     * Unwraps the legal entity id so that getBatchSignUrl, which has no SignReqParam, can share
     * the same routing.
     */
    private ESignSrvFactory getESignSrvFactory(SignReqParam signReqParam, String contractNo) {
        return getESignSrvFactory(signReqParam.getLawEntityId(), contractNo);
    }

    /**
     * Example: with the flag off, a contract whose flow has signconfig.id 100 routes to the
     * provider spId read from app config 100, keyed by the legal entity id as text. If the
     * contract has no flow or its signconfig.id is 0, the online factory for the legal entity is
     * used.
     */
    private ESignSrvFactory getESignSrvFactory(Long lawEntityId, String contractNo) {
        // 从配置读取是否走元合电子签
        if (enableXKESign()) {
            return getXkSrvFactory();
        }
        // Both null and empty contract numbers skip the sign-flow query.
        if (HRStringUtils.isNotEmpty(contractNo)) {
            SignFlowService signFlowService = new SignFlowService();
            DynamicObject flowSignDyn = signFlowService.queryOneByNo(contractNo);
            // 尝试使用合同的配置
            if (flowSignDyn != null && flowSignDyn.getLong("signconfig.id")!=0) {
                ESignAppInfo eSignAppInfo =
                        HRCSESignAppCfgServiceHelper.getESignAppInfo(flowSignDyn.getLong("signconfig.id"));
                return ServiceRouter.getSrvFactory(eSignAppInfo.getSpId(), String.valueOf(lawEntityId));
            }
        }
        return ServiceRouter.getOnlineSrvFactory(lawEntityId);
    }

    private InitiateSignTask getInitiateSignTask(SignReqParam signReqParam, String contractNo) {
        return getESignSrvFactory(signReqParam, contractNo).getInitiateSignTask();
    }

    /**
     * Returns a boolean instead of a message: once the lawEntityId and autoSign asserts pass and
     * enableXKESign has returned, every failure, including exceptions, becomes false.
     */
    @Override
    public boolean contSubjectExistsNew(SignReqParam signReqParam) {
        LOGGER.info("contSubjectExistsNew signReqParam={}", signReqParam);
        HRAssert.notNull(signReqParam.getLawEntityId(), "signReqParam param[lawEntityId] can not be null", new Object[0]);
        HRAssert.notNull(signReqParam.isAutoSign(), "signReqParam param[autoSign] can not be null", new Object[0]);
        // 元合电子签：调用查询实名状态接口，根据企业认证状态判断主体是否存在
        if (enableXKESign()) {
            try {
                Long lawEntityId = signReqParam.getLawEntityId();
                String uniformSocialCreditCode = getUniformSocialCreditCodeByLawEntity(lawEntityId);
                Map<String, Object> commonParams = buildXkCommonParams();
                // 认证状态需要调用查询实名认证状态接口
                String authCheckResult = checkXkEnterpriseAuth(uniformSocialCreditCode, commonParams, signReqParam);
                return HRStringUtils.isBlank(authCheckResult);
            } catch (Exception e) {
                LOGGER.error("contSubjectExistsNew xk check failed", e);
                return false;
            }
        }
        // Without the remote provider, the subject counts as existing exactly when an online app
        // configuration is found for the legal entity. A null result and a failed lookup both
        // return false.
        ESignAppInfo appInfo = null;
        try {
            // 根据签名实体，获取应用配置
            appInfo = HRCSESignAppCfgServiceHelper.getOnlineAppInfoByCorpId(signReqParam.getLawEntityId());
            if (appInfo == null) {
                return false;
            }
        } catch (Exception exp) {
            LOGGER.error("contSubjectExistsNew exp:" + exp.getMessage());
            LOGGER.error(exp);
            return false;
        }
        return true;
    }

    /**
     * Returns "" when signing may proceed, otherwise a localized message naming the company and
     * the seal types at fault. The local path runs two phases: first existence, then
     * authorization. Each phase collects the names of the failing seal types, joined with "、",
     * into one message.
     */
    @Override
    public String checkSealExists(SignReqParam signReqParam) {
        LOGGER.info("checkSealExists signReqParam={}", signReqParam);
        Long lawEntityId = signReqParam.getLawEntityId();
        HRAssert.notNull(lawEntityId, "signReqParam param[lawEntityId] can not be null", new Object[0]);
        HRAssert.notNull(signReqParam.getTemplateId(), "signReqParam param[templateId] can not be null", new Object[0]);
        HRAssert.notNull(signReqParam.isAutoSign(), "signReqParam param[autoSign] can not be null", new Object[0]);

        // The template decides both the sign type and which seal types are needed, so it is loaded
        // before either path runs.
        DynamicObject contTplDyo = HRCSEContemplateServiceHelper.queryEContplInfo(signReqParam.getTemplateId());
        String signType = contTplDyo.getString("signtype");
        if (SignType.SINGLESIGNBYPERSON.getCode().equals(signType)) {
            // 个人单方签署，无需判断印章
            return "";
        }

        // 元合电子签：调用查询授权印章列表接口，检查企业印章是否授权（免验证签需额外调用免验证签查询接口）
        if (enableXKESign()) {
            // The remote path does its own enterprise, seal and free-sign checks and returns their
            // result, skipping all the local seal lookups below.
            return checkSealExistsByXk(signReqParam, contTplDyo);
        }

        ESignAppInfo appInfo = null;
        DynamicObject sealDyn = null;
        DynamicObject sealLegalDyn = null;
        Long sealTypeId = null;
        // Only a thrown error from the app-config lookup ends the check early, with the exception
        // text as the message. A null appInfo is not an error here: it leaves sealDyn null, and
        // the template seal is then reported as missing.
        try {
            // 根据签名实体，获取应用配置
            appInfo = HRCSESignAppCfgServiceHelper.getOnlineAppInfoByCorpId(lawEntityId);
        } catch (Exception exp) {
            LOGGER.error("checkSealExists exp:{}", exp.getMessage(), exp);
            return exp.getMessage();
        }

        // Failures in the seal lookup are only logged. sealDyn stays null and is treated as a
        // missing seal in the next step, so the user gets the missing-seal message instead of the
        // exception.
        try {
            // 查询签名主体印章，校验是否存在
            sealTypeId = contTplDyo.getLong("sealtypeid.id");
            if (appInfo != null) {
                sealDyn = HRCSESignCOSealMgrServiceHelper.querySealBySealType(Long.parseLong(appInfo.getSpId()), lawEntityId, sealTypeId);
            }
        } catch (Exception exp) {
            LOGGER.error("checkSealExists exp:{}", exp.getMessage(), exp);
        }
        String errSealTypeMsg = "";
        // A seal record whose sealid is 0 counts as missing, the same as no record at all.
        if (sealDyn == null || sealDyn.getLong("sealid") == 0) {
            errSealTypeMsg = errSealTypeMsg + HRCSESignCOSealMgrServiceHelper.getSealTypeName(sealTypeId);
        }
        // 电子合同模板用印方式-公章，需要检验法人章
        if (contTplDyo.getBoolean("corporateseal") && !ESignConstants.SEAL_TYPE_ID_LEGAL.equals(sealTypeId)) {
            try {
                if (appInfo != null) {
                    sealLegalDyn = HRCSESignCOSealMgrServiceHelper.querySealBySealType(Long.parseLong(appInfo.getSpId()), lawEntityId, ESignConstants.SEAL_TYPE_ID_LEGAL);
                }
            } catch (Exception exp) {
                LOGGER.error("checkSealExists exp:{}", exp.getMessage(), exp);
            }
            if (sealLegalDyn == null || sealLegalDyn.getLong("sealid") == 0) {
                // Example: if both seals are missing, the text becomes "<template seal
                // name>、<legal seal name>", which fills the second slot of the not-found message.
                if (HRStringUtils.isNotBlank(errSealTypeMsg)) {
                    errSealTypeMsg = errSealTypeMsg + "、" + HRCSESignCOSealMgrServiceHelper.getSealTypeName(ESignConstants.SEAL_TYPE_ID_LEGAL);
                } else {
                    errSealTypeMsg = HRCSESignCOSealMgrServiceHelper.getSealTypeName(ESignConstants.SEAL_TYPE_ID_LEGAL);
                }
            }
        }
        // Existence failures return here, so the authorization message can only appear when every
        // required seal exists. This also means errSealTypeMsg is blank when the authorization
        // phase starts.
        if (HRStringUtils.isNotBlank(errSealTypeMsg)) {
            // 未找到%1$s的%2$s，请确认系统中是否已维护/同步电子印章。
            errSealTypeMsg = String.format(
                    ResManager.loadKDString("未找到%1$s的%2$s，请确认系统中是否已维护/同步电子印章。", "HRCSESignService_0",
                            "hrmp-hrcs-business", new Object[0]),
                    HRCSESignCOSealMgrServiceHelper.getCorpName(signReqParam), errSealTypeMsg);
            return errSealTypeMsg;
        }

        // 查询印章授权状态，校验是否存在
        if (sealDyn != null && sealDyn.getLong("sealid") != 0) {
            int authSealNum = HRCSESignCOSealMgrServiceHelper.countAuthSeal(sealDyn.getString("sealid"));
            if (authSealNum == 0) {
                errSealTypeMsg = errSealTypeMsg + HRCSESignCOSealMgrServiceHelper.getSealTypeName(sealTypeId);
            }
        }

        // 电子合同模板用印方式-公章，需要检验法人章
        if (sealLegalDyn != null && sealLegalDyn.getLong("sealid") != 0) {
            int authSealNum = HRCSESignCOSealMgrServiceHelper.countAuthSeal(sealLegalDyn.getString("sealid"));
            if (authSealNum == 0) {
                if (HRStringUtils.isNotBlank(errSealTypeMsg)) {
                    errSealTypeMsg = errSealTypeMsg + "、" + HRCSESignCOSealMgrServiceHelper.getSealTypeName(ESignConstants.SEAL_TYPE_ID_LEGAL);
                } else {
                    errSealTypeMsg = HRCSESignCOSealMgrServiceHelper.getSealTypeName(ESignConstants.SEAL_TYPE_ID_LEGAL);
                }
            }
        }
        if (HRStringUtils.isNotBlank(errSealTypeMsg)) {
            // %1$s的%2$s未授权，请确认完成印章授权后再操作。
            errSealTypeMsg = String.format(ResManager.loadKDString("%1$s的%2$s未授权，请确认完成印章授权后再操作。", "HRCSESignService_1",
                            "hrmp-hrcs-business", new Object[0]),
                    HRCSESignCOSealMgrServiceHelper.getCorpName(signReqParam), errSealTypeMsg);
            return errSealTypeMsg;
        }
        return "";
    }

    /**
     * Returns true on the local path only when all of these hold: an online app config exists, the
     * template's seal exists with a non-zero sealid, the template has corporateseal set, and a
     * legal-seal record with a non-zero sealid is found. Any exception after the argument asserts
     * and enableXKESign gives false.
     */
    @Override
    public boolean isUploadSignatureNew(SignReqParam signReqParam) {
        LOGGER.info("isUploadSignatureNew signReqParam={}", signReqParam);
        HRAssert.notNull(signReqParam.getLawEntityId(), "signReqParam param[lawEntityId] can not be null", new Object[0]);
        HRAssert.notNull(signReqParam.getTemplateId(), "signReqParam param[templateId] can not be null", new Object[0]);
        HRAssert.notNull(signReqParam.isAutoSign(), "signReqParam param[autoSign] can not be null", new Object[0]);

        // 元合电子签：调用查询授权印章列表接口，是否上传签名图用印
        if (enableXKESign()) {
            return isUploadSignatureByXk(signReqParam);
        }

        try {
            // 根据签名实体，获取应用配置
            ESignAppInfo appInfo = HRCSESignAppCfgServiceHelper.getOnlineAppInfoByCorpId(signReqParam.getLawEntityId());
            if (appInfo == null) {
                return false;
            }
            DynamicObject contTplDyo = HRCSEContemplateServiceHelper.queryEContplInfo(signReqParam.getTemplateId());
            DynamicObject sealDyn = HRCSESignCOSealMgrServiceHelper.querySealBySealType(
                    Long.parseLong(appInfo.getSpId()), signReqParam.getLawEntityId(), contTplDyo.getLong("sealtypeid.id"));
            // A false corporateseal flag fails here even when the template seal exists, so true
            // always means the corporate-seal option is set.
            if (sealDyn == null || sealDyn.getLong("sealid") == 0 || !contTplDyo.getBoolean("corporateseal")) {
                return false;
            }
            // 电子合同模板用印方式-公章，需要检验法人章
            sealDyn = HRCSESignCOSealMgrServiceHelper.querySealBySealType(
                    Long.parseLong(appInfo.getSpId()), signReqParam.getLawEntityId(), ESignConstants.SEAL_TYPE_ID_LEGAL);
            // The legal seal, like the template seal above, must exist with a non-zero sealid.
            if (sealDyn == null || sealDyn.getLong("sealid") == 0) {
                return false;
            }
        } catch (Exception exp) {
            LOGGER.error("isUploadSignatureNew exp:" + exp.getMessage());
            LOGGER.error(exp);
            return false;
        }
        return true;
    }

    /**
     * The remote variant checks seals only; enterprise authentication is not queried. Any failure
     * message or exception becomes false.
     */
    private boolean isUploadSignatureByXk(SignReqParam signReqParam) {
        try {
            Long lawEntityId = signReqParam.getLawEntityId();
            String uniformSocialCreditCode = getUniformSocialCreditCodeByLawEntity(lawEntityId);
            Map<String, Object> commonParams = buildXkCommonParams();

            DynamicObject contTplDyo = HRCSEContemplateServiceHelper.queryEContplInfo(signReqParam.getTemplateId());

            // 模板印章检查
            Long sealTypeId = contTplDyo.getLong("sealtypeid.id");
            // checkXkSealExists sends only the credit code and uses the seal type just for its
            // message. The outcome therefore depends on whether the company has any seal listed,
            // not on the type.
            String sealCheckResult = checkXkSealExists(uniformSocialCreditCode, commonParams, signReqParam, sealTypeId);
            if (HRStringUtils.isNotBlank(sealCheckResult)) {
                return false;
            }

            // 模板启用了公司印章上传签名图，需要法人章和公章，法人章也需要检查
            if (contTplDyo.getBoolean("corporateseal") && !ESignConstants.SEAL_TYPE_ID_LEGAL.equals(sealTypeId)) {
                String legalSealCheck = checkXkSealExists(uniformSocialCreditCode, commonParams, signReqParam, ESignConstants.SEAL_TYPE_ID_LEGAL);
                return HRStringUtils.isBlank(legalSealCheck);
            }

            return true;
        } catch (Exception e) {
            LOGGER.error("isUploadSignatureByXk exception", e);
            return false;
        }
    }

    /**
     * Serializes the request with fastjson, then removes every literal occurrence of the name,
     * identity and mobile values from that text, so these personal fields do not reach the log.
     * The replacement works on substrings, so matching text in other fields is removed as well.
     */
    private void printLog(String msg, SignReqParam signReqParam) {
        String reqMsg = JSON.toJSONString(signReqParam);
        reqMsg = StringUtils.replaceEach(reqMsg, new String[]{signReqParam.getName(), signReqParam.getIdentity(),
                signReqParam.getMobile()}, new String[]{"", "", ""});
        LOGGER.info("{} signReqParam={}", msg, reqMsg);
    }

    /**
     * The previous contract number both routes the request and identifies what to abolish. No
     * inputs are asserted.
     */
    @Override
    public SignRespParam abolish(String preContractNo, SignReqParam signReqParam) {

        DisuseSignTask disuseSignTask = getESignSrvFactory(signReqParam, preContractNo).getDisuseSignTask();

        return disuseSignTask.abolish(preContractNo, signReqParam);
    }

    /**
     * params must hold a List<String> under contractNos and a Long under lawEntityId. An Integer
     * stored under lawEntityId fails the cast with ClassCastException. The whole map is passed on
     * unchanged to the batch task.
     */
    @Override
    public SignRespParam getBatchSignUrl(Map<String, Object> params) {
        List<String> contractNos = (List<String>)params.get("contractNos");
        Long lawEntityId = (Long)params.get("lawEntityId");

        HRAssert.isFalse(CollectionUtils.isEmpty(contractNos), "contractNos is empty", new Object[0]);
        // A lawEntityId of 0 is rejected just like null.
        HRAssert.isFalse(lawEntityId == null || lawEntityId == 0, "lawEntityId is empty", new Object[0]);

        // Only the first contract number selects the factory, so every contract in the batch is
        // sent to the provider that the first one routes to.
        String contractNo = contractNos.get(0);
        BatchInitiateSignTask batchInitiateSignTask = getESignSrvFactory(lawEntityId, contractNo).getBatchInitiateSignTask();

        return batchInitiateSignTask.getBatchSignUrl(params);
    }

    /**
     * 判断是否启用元合电子签
     */
    private boolean enableXKESign() {
        // Loads only the enable field. A missing provider record means disabled, and only the
        // exact string "1" enables the remote path.
        DynamicObject spDyn =
                BusinessDataServiceHelper.loadSingle("hrcs_esignspmgr", "enable", new QFilter[]{new QFilter("number", "=", "1030_S")});
        if (spDyn == null) {
            return false;
        }
        return "1".equals(spDyn.getString("enable"));
    }

    /**
     * 获取元合接口工厂
     */
    private BaseESignSrvFactory getXkSrvFactory() {
        // Assumes the provider record exists; callers reach this only after enableXKESign found it
        // with a separate query. Each entry row maps an interface key to the plugin class that
        // BaseESignSrvFactory should instantiate for it.
        DynamicObject spDyn = BusinessDataServiceHelper.loadSingle("hrcs_esignspmgr",
                "id,entryentity,entryentity.interface,entryentity.plugin",
                new QFilter[]{new QFilter("number", "=", "1030_S")});
        Long spId = spDyn.getLong("id");
        // 从服务商配置中获取各接口的实现插件
        DynamicObjectCollection srvClazzs = spDyn.getDynamicObjectCollection("entryentity");
        // If two rows name the same interface, the merge function keeps the later one.
        Map<String, String> instanceMap =
                srvClazzs.stream().collect(Collectors.toMap(it->it.getString("interface"), it->it.getString("plugin"),(o,n)->n));

        // 元合电子签无需应用配置
        ESignAppInfo appInfo = ESignAppInfo.build(String.valueOf(spId), "0", "", "", "", "", "0", 0L);
        return new BaseESignSrvFactory(appInfo, instanceMap);
    }

    /**
     * 元合电子签：企业认证、印章及免验证签校验
     */
    private String checkSealExistsByXk(SignReqParam signReqParam, DynamicObject contTplDyo) {
        // Steps run in order and the first non-blank message is returned: credit code lookup,
        // enterprise authentication, template seal, then free sign when the template asks for it.
        // Later steps never run after a failure.
        LOGGER.info("checkSealExistsByXk: start xk seal check");
        Long lawEntityId = signReqParam.getLawEntityId();
        String uniformSocialCreditCode;
        try {
            // A missing legal entity or empty credit code is returned as a message rather than
            // thrown, keeping checkSealExists's string contract.
            uniformSocialCreditCode = getUniformSocialCreditCodeByLawEntity(lawEntityId);
        } catch (Exception e) {
            LOGGER.error("checkSealExistsByXk: get uniformSocialCreditCode failed", e);
            return e.getMessage();
        }

        Map<String, Object> commonParams = buildXkCommonParams();

        // step2: 企业认证/启用状态校验
        String authCheckResult = checkXkEnterpriseAuth(uniformSocialCreditCode, commonParams, signReqParam);
        if (HRStringUtils.isNotBlank(authCheckResult)) {
            return authCheckResult;
        }

        // step3: 检查模板印章
        Long sealTypeId = contTplDyo.getLong("sealtypeid.id");
        // Checks the template's seal type only. Unlike the local path, no separate legal-seal
        // check is made here for corporateseal templates.
        String sealCheckResult = checkXkSealExists(uniformSocialCreditCode, commonParams, signReqParam, sealTypeId);
        if (HRStringUtils.isNotBlank(sealCheckResult)) {
            return sealCheckResult;
        }

        // step4: 如果模板启用了免验证签，需要检查免验证签
        if ("1".equals(contTplDyo.getString("sealway"))) {
            String freeSignCheckResult = checkXkFreeSign(uniformSocialCreditCode, commonParams, signReqParam);
            if (HRStringUtils.isNotBlank(freeSignCheckResult)) {
                return freeSignCheckResult;
            }
        }
        return "";
    }

    /**
     * 元合电子签：企业认证/启用状态校验
     */
    private String checkXkEnterpriseAuth(String uniformSocialCreditCode, Map<String, Object> commonParams, SignReqParam signReqParam) {
        // Copies the shared common params before adding the credit code, so callers can reuse one
        // map across several remote calls. A null or failed result gives a message built from the
        // remote message, or from a default text when that is blank.
        try {
            Map<String, Object> argMap = new HashMap<>(commonParams);
            argMap.put("uniformSocialCreditCode", uniformSocialCreditCode);
            ApiResult result = (ApiResult) DispatchServiceHelper.invokeBizService("ceco", "ccas", "ESignIntegrationService",
                    "queryEnterpriseAuthStatus", new Object[] { argMap });
            if (result == null || !result.isStatus()) {
                String message = result != null ? result.getMessage() : "";
                return String.format(ResManager.loadKDString("企业授权校验失败：%s。", "HRCSESignService_2", "hrmp-hrcs-business", new Object[0]),
                        HRStringUtils.isNotBlank(message) ? message : ResManager.loadKDString("企业未通过认证。", "HRCSESignService_3", "hrmp-hrcs-business", new Object[0]));
            }
            Object dataObj = result.getData();
            @SuppressWarnings("unchecked")
            Map<String, Object> data = dataObj instanceof Map ? (Map<String, Object>) dataObj : null;
            // Data that is absent or not a map counts as a pass, so only an explicit status can
            // fail the check.
            if (data == null) {
                return "";
            }
            // 检查认证状态
            String certifyStatus = (String) data.get("certifyStatus");
            // 检查启用状态
            String enableStatus = (String) data.get("enableStatus");
            // 未通过企业认证
            if (!"success".equals(certifyStatus)) {
                return String.format(ResManager.loadKDString("%s未通过企业认证，请先完成企业认证。", "HRCSESignService_4", "hrmp-hrcs-business", new Object[0]),
                        HRCSESignCOSealMgrServiceHelper.getCorpName(signReqParam));
            }
            // 企业已被禁用，请联系管理员。
            if ("disable".equals(enableStatus)) {
                return String.format(ResManager.loadKDString("%s已被禁用，请联系管理员。", "HRCSESignService_5", "hrmp-hrcs-business", new Object[0]),
                        HRCSESignCOSealMgrServiceHelper.getCorpName(signReqParam));
            }
            return "";
        } catch (Exception e) {
            LOGGER.error("checkXkEnterpriseAuth exception", e);
            return e.getMessage();
        }
    }

    /**
     * 元合电子签：查询印章列表，校验印章是否存在
     */
    private String checkXkSealExists(String uniformSocialCreditCode, Map<String, Object> commonParams, SignReqParam signReqParam, Long sealTypeId) {
        // Sends only the common params and the credit code; sealTypeId is used only to name the
        // seal type in the not-found text. The check passes when the response holds a non-empty
        // sealInfos list, whatever its contents.
        try {
            Map<String, Object> argMap = new HashMap<>(commonParams);
            argMap.put("uniformSocialCreditCode", uniformSocialCreditCode);
            ApiResult result = (ApiResult) DispatchServiceHelper.invokeBizService("ceco", "ccas", "ESignIntegrationService",
                    "querySealList", new Object[] { argMap });
            if (result == null || !result.isStatus()) {
                String message = result != null ? result.getMessage() : "";
                return HRStringUtils.isNotBlank(message) ? message
                        : ResManager.loadKDString("查询印章列表失败。", "HRCSESignService_6", "hrmp-hrcs-business", new Object[0]);
            }
            Object dataObj = result.getData();
            @SuppressWarnings("unchecked")
            Map<String, Object> data = dataObj instanceof Map ? (Map<String, Object>) dataObj : null;
            // A successful response without map data is treated as no seals found, not as a pass.
            // This differs from checkXkEnterpriseAuth.
            if (data == null) {
                // 未找到%1$s的%2$s，请确认系统中是否已维护/同步电子印章。
                return String.format(ResManager.loadKDString("未找到%1$s的%2$s，请确认系统中是否已维护/同步电子印章。", "HRCSESignService_0",
                                "hrmp-hrcs-business", new Object[0]),
                        HRCSESignCOSealMgrServiceHelper.getCorpName(signReqParam),
                        HRCSESignCOSealMgrServiceHelper.getSealTypeName(sealTypeId));
            }
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> sealInfos = (List<Map<String, Object>>) data.get("sealInfos");
            if (sealInfos == null || sealInfos.isEmpty()) {
                // 未找到%1$s的%2$s，请确认系统中是否已维护/同步电子印章。
                return String.format(ResManager.loadKDString("未找到%1$s的%2$s，请确认系统中是否已维护/同步电子印章。", "HRCSESignService_0",
                                "hrmp-hrcs-business", new Object[0]),
                        HRCSESignCOSealMgrServiceHelper.getCorpName(signReqParam),
                        HRCSESignCOSealMgrServiceHelper.getSealTypeName(sealTypeId));
            }
            return "";
        } catch (Exception e) {
            LOGGER.error("checkXkSealExists exception", e);
            return e.getMessage();
        }
    }

    /**
     * 元合电子签：免验证签校验（模板启用免验证签时增加）
     */
    private String checkXkFreeSign(String uniformSocialCreditCode, Map<String, Object> commonParams, SignReqParam signReqParam) {
        // Passes when the remote query returns a non-empty freeSignInfos list. A null result, a
        // failed result, missing data or an empty list all produce the not-authorized message.
        try {
            Map<String, Object> argMap = new HashMap<>(commonParams);
            argMap.put("uniformSocialCreditCode", uniformSocialCreditCode);
            // 从服务商的扩展参数中获取业务线ID
            String freeSignBusinessId = getXkFreeSignBusinessId();
            // businessId is added only when configured, so without it the query runs on the credit
            // code alone.
            if (HRStringUtils.isNotBlank(freeSignBusinessId)) {
                argMap.put("businessId", freeSignBusinessId);
            }
            ApiResult result = (ApiResult) DispatchServiceHelper.invokeBizService("ceco", "ccas", "ESignIntegrationService",
                    "queryFreeSignInfoList", new Object[] { argMap });
            if (result == null || !result.isStatus()) {
                String message = result != null ? result.getMessage() : "";
                // %s的印章未授权免验证签，请确认完成印章授权后再操作。
                return HRStringUtils.isNotBlank(message) ? message
                        : String.format(ResManager.loadKDString("%s的印章未授权免验证签，请确认完成印章授权后再操作。", "HRCSESignService_7", "hrmp-hrcs-business", new Object[0]),
                        HRCSESignCOSealMgrServiceHelper.getCorpName(signReqParam));
            }
            Object dataObj = result.getData();
            @SuppressWarnings("unchecked")
            Map<String, Object> data = dataObj instanceof Map ? (Map<String, Object>) dataObj : null;
            if (data == null) {
                return String.format(ResManager.loadKDString("%s的印章未授权免验证签，请确认完成印章授权后再操作。", "HRCSESignService_7", "hrmp-hrcs-business", new Object[0]),
                        HRCSESignCOSealMgrServiceHelper.getCorpName(signReqParam));
            }
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> freeSignInfos = (List<Map<String, Object>>) data.get("freeSignInfos");
            if (freeSignInfos == null || freeSignInfos.isEmpty()) {
                // %s的印章未授权免验证签，请确认完成印章授权后再操作。
                return String.format(ResManager.loadKDString("%s的印章未授权免验证签，请确认完成印章授权后再操作。", "HRCSESignService_7", "hrmp-hrcs-business", new Object[0]),
                        HRCSESignCOSealMgrServiceHelper.getCorpName(signReqParam));
            }
            // 查询结果不为空，说明已授权
            return "";
        } catch (Exception e) {
            LOGGER.error("checkXkFreeSign exception", e);
            return e.getMessage();
        }
    }

    /**
     * 从服务商的扩展参数中获取业务线ID（用于免验证签查询）
     */
    private String getXkFreeSignBusinessId() {
        // Scans the extension rows of the app config for provider 1030_S and returns the value of
        // the first row keyed exactly "businessId". A missing config, a missing key or any
        // exception gives null, which the caller treats as not configured.
        try {
            // 按服务商编码查询应用配置
            QFilter spFilter = new QFilter("esignsp.number", "=", "1030_S");
            DynamicObject appCfgDyn = BusinessDataServiceHelper.loadSingle("hrcs_esignappcfg",
                    "id,entryentity,entryentity.key,entryentity.value", new QFilter[]{spFilter});
            if (appCfgDyn == null) {
                LOGGER.info("getXkFreeSignBusinessId: hrcs_esignappcfg not found for sp={}", "1030_S");
                return null;
            }
            DynamicObjectCollection entryExtParams = appCfgDyn.getDynamicObjectCollection("entryentity");
            if (entryExtParams != null) {
                for (DynamicObject entry : entryExtParams) {
                    if ("businessId".equals(entry.getString("key"))) {
                        String value = entry.getString("value");
                        LOGGER.info("getXkFreeSignBusinessId: found businessId={}", value);
                        return value;
                    }
                }
            }
            LOGGER.info("getXkFreeSignBusinessId: businessId not configured in extParams");
            return null;
        } catch (Exception e) {
            LOGGER.error("getXkFreeSignBusinessId exception", e);
            return null;
        }
    }

    /**
     * 根据法律实体ID获取统一社会信用代码
     */
    private String getUniformSocialCreditCodeByLawEntity(Long lawEntityId) {
        // Throws KDBizException when the legal entity is not found or its credit code is empty.
        // Every caller catches this and turns it into false or a message, so these errors never
        // leave the public checks.
        DynamicObject lawEntity = BusinessDataServiceHelper.loadSingle("hbss_lawentity",
                "id,uniformsocialcreditcode", new QFilter[]{new QFilter("id", "=", lawEntityId)});
        if (lawEntity == null) {
            // 未找到法律实体ID=%s对应的法律实体信息。
            throw new KDBizException(String.format(
                    ResManager.loadKDString("未找到法律实体ID=%s对应的法律实体信息。", "HRCSESignService_8",
                            "hrmp-hrcs-business", new Object[0]), lawEntityId));
        }
        String creditCode = lawEntity.getString("uniformsocialcreditcode");
        if (HRStringUtils.isEmpty(creditCode)) {
            // 法律实体ID=%s的统一社会信用代码为空。
            throw new KDBizException(String.format(ResManager.loadKDString("法律实体ID=%s的统一社会信用代码为空。", "HRCSESignService_9",
                            "hrmp-hrcs-business", new Object[0]), lawEntityId));
        }
        return creditCode;
    }

    /**
     * 构建元合API公共参数
     */
    private Map<String, Object> buildXkCommonParams() {
        // 构建公共参数
        Map<String, Object> params = new HashMap<>(16);
        params.put("src_cloudId", "hrmp");
        params.put("src_cloudName", "HR");
        params.put("src_appId", "hrcs");
        params.put("src_appName", "hrcs");
        params.put("src_formId", "hrcs_esign");
        params.put("src_formName", "hrcs_esign");
        params.put("src_billNo", "");
        // 获取当前用户
        params.put("src_userId", RequestContext.get().getCurrUserId());
        return params;
    }
}
