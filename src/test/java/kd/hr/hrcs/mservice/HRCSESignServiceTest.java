/*
 * Exercises the e-contract signing service against seeded data: a legal entity, an enabled app
 * config pointing at a provider whose interfaces are all served by SignTaskProvider, a template
 * needing the official seal, and seal and seal-authorisation rows for both seal types. Tests start
 * signing tasks, move them through sign, cancel, abolish and download, and check the seal and
 * subject validation messages. A second provider path, switched on by enableXk, is checked through
 * enterprise, seal and free-sign rows keyed by the credit code 91X. Every test relies on seed
 * having run first.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import esign.provider.SignTaskProvider;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hrcs.bussiness.service.esign.ESignConstants;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HRCSESignServiceTest extends ServiceTestSupport {

    private static final String SRV = "IHRCSEContractService";
    /**
     * Each interface name becomes one entry row of a provider, and all of them name the same
     * SignTaskProvider plugin, so every provider built here answers every operation through that
     * plugin.
     */
    private static final String[] TASKS = {"InitiateSignTask", "ObtainSignLink", "CorpSignTask", "DownLoadSignFile",
        "CancelSignTask", "QuerySignTask", "DisuseSignTask", "BatchInitiateSignTask"};

    /**
     * Rows created by seed before each test; tests change them in place through update to reach
     * other branches.
     */
    private DynamicObject law;
    private DynamicObject sp;
    private DynamicObject appCfg;
    private DynamicObject template;
    private DynamicObject officialSealType;

    /**
     * Order matters: the provider must exist before the app config, and the official seal type
     * before the template and seal rows that point at it. Seals 501 and 502 cover the official and
     * legal types, and each gets an authorisation row, so the default state passes every seal
     * check.
     */
    @BeforeEach
    void seed() {
        law = save("hbss_lawentity", "name", "Acme", "uniformsocialcreditcode", "91X");
        sp = provider("1010_S", "1");
        appCfg = save("hrcs_esignappcfg", "esignsp", sp, "lawentity", law, "appid", "A1", "enable", "1");
        officialSealType = save("hrcs_sealtype", "name", "公章");
        // The legal seal type is saved under the fixed id from ESignConstants, so lookups by that
        // constant find it.
        save("hrcs_sealtype", "id", ESignConstants.SEAL_TYPE_ID_LEGAL, "name", "法人章");
        // Template with signtype "1", the official seal type, corporateseal true and sealway "0";
        // tests later change corporateseal, signtype and sealway to reach other seal-check
        // branches.
        template = save("hrcs_econtempl", "signtype", "1", "sealtypeid", officialSealType, "corporateseal", true, "sealway", "0");
        seal(officialSealType.getPkValue(), "501");
        seal(ESignConstants.SEAL_TYPE_ID_LEGAL, "502");
        save("hrcs_cosealauth", "sealid", "501");
        save("hrcs_cosealauth", "sealid", "502");
    }

    /**
     * Builds a provider row with one entry per name in TASKS, each naming the plugin class, and
     * saves it before returning so callers can reference it.
     */
    private static DynamicObject provider(String number, String enable) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_esignspmgr");
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set("number", number);
        row.set("enable", enable);
        for (String task : TASKS) {
            DynamicObject entry = row.getDynamicObjectCollection("entryentity").addNew();
            entry.set("interface", task);
            entry.set("plugin", SignTaskProvider.class.getName());
        }
        helper.saveOne(row);
        return row;
    }

    /**
     * Registers a seal of the given type for the seeded provider and legal entity; without a
     * matching hrcs_cosealauth row the checks below report it as unauthorised.
     */
    private void seal(Object sealType, String sealId) {
        save("hrcs_cosealmgr", "esignsp", sp, "lawentity", law, "sealtype", sealType, "sealid", sealId);
    }

    /**
     * Builds a fresh request per call for the seeded entity and template, with manual signing and
     * a person name, so a test can change its own copy safely.
     */
    private SignReqParam req() {
        SignReqParam param = new SignReqParam();
        param.setLawEntityId((Long) law.getPkValue());
        param.setTemplateId((Long) template.getPkValue());
        param.setAutoSign(Boolean.FALSE);
        param.setName("Zhang San");
        return param;
    }

    /**
     * Starts a signing task and returns its contract number, which later calls pass back to
     * address the same task.
     */
    private String start() {
        return ((SignRespParam) call(SRV, "toSign", req())).getContractNo();
    }

    private static DynamicObject flow(String contractNo) {
        return new HRBaseServiceHelper("hrcs_esignflow").queryOne("", new QFilter("number", "=", contractNo));
    }

    /** The person signs on the provider's page, outside the program: the provider marks its task row. */
    private static void personSigns(String contractNo) {
        // The task row is found by the contract number; its personsigned flag is what later
        // sign-status calls report as true.
        update(new HRBaseServiceHelper("esign_signtask").queryOne("", new QFilter("number", "=", contractNo)), "personsigned", true);
    }

    /**
     * Adds a second provider, 1030_S, plus a certified, enabled enterprise and an official seal
     * for credit code 91X, which matches the seeded legal entity; the tests treat the presence of
     * these rows as switching to the other signing path.
     */
    private static DynamicObject enableXk() {
        DynamicObject xk = provider("1030_S", "1");
        save("ccas_esignenterprise", "uniformsocialcreditcode", "91X", "certifystatus", "success", "enablestatus", "enable");
        save("ccas_esignseal", "uniformsocialcreditcode", "91X", "sealid", "S1", "sealname", "公章");
        return xk;
    }

    /**
     * Writes one field back through a helper for the row's own entity type, so the same method
     * updates configs, templates, legal entities and enterprises.
     */
    private static void update(DynamicObject row, String field, Object value) {
        row.set(field, value);
        new HRBaseServiceHelper(row.getDataEntityType().getName()).updateOne(row);
    }

    @Test
    void toSignStartsATaskUnlessASealIsMissing() {
        // With both seals present, signing starts in SIGNING and the URL is the sign path plus the
        // contract number.
        SignRespParam resp = call(SRV, "toSign", req());
        assertEquals(SignTaskProvider.SIGNING, resp.getStatus());
        assertEquals("/sign/" + resp.getContractNo(), resp.getUrl());

        // Deleting every seal row makes toSign throw, and the message lists both missing types,
        // official then legal, joined with 、.
        new HRBaseServiceHelper("hrcs_cosealmgr").deleteByFilter(null);
        KDBizException e = assertThrows(KDBizException.class, () -> call(SRV, "toSign", req()));
        assertEquals("未找到Acme的公章、法人章，请确认系统中是否已维护/同步电子印章。", e.getMessage());
    }

    @Test
    void companyAndPersonSignFinishTheContract() {
        // Full life cycle: after start the status stays SIGNING and the hand-sign URL is /sign/
        // plus the number. Contract status turns true only after the person signs, which also sets
        // contractsignstatus on the flow row. The download then reports FINISHED and abolish
        // reports ABOLISHED.
        String contractNo = start();
        assertEquals(SignTaskProvider.SIGNING, ((SignRespParam) call(SRV, "signNew", req(), contractNo)).getStatus());
        assertEquals("/sign/" + contractNo, ((SignRespParam) call(SRV, "getHandSignUrl", contractNo, req())).getUrl());
        assertFalse((Boolean) call(SRV, "contractSignStatusNew", req(), contractNo));
        personSigns(contractNo);
        assertTrue((Boolean) call(SRV, "contractSignStatusNew", req(), contractNo));
        assertTrue(flow(contractNo).getBoolean("contractsignstatus"));
        assertEquals(SignTaskProvider.FINISHED, ((SignRespParam) call(SRV, "getPrevAndDownNew", req(), contractNo)).getStatus());
        assertEquals(SignTaskProvider.ABOLISHED, ((SignRespParam) call(SRV, "abolish", contractNo, req())).getStatus());
    }

    @Test
    void cancelAndAbolishFollowTheTaskState() {
        String contractNo = start();
        // A task still signing can't be abolished. Cancel succeeds once and then returns false, a
        // cancelled task can't be signed, and a blank contract number is rejected.
        assertThrows(KDBizException.class, () -> call(SRV, "abolish", contractNo, req()));
        assertTrue((Boolean) call(SRV, "cancelNew", req(), contractNo));
        assertFalse((Boolean) call(SRV, "cancelNew", req(), contractNo));
        assertThrows(KDBizException.class, () -> call(SRV, "signNew", req(), contractNo));
        assertThrows(KDBizException.class, () -> call(SRV, "cancelNew", req(), " "));
    }

    @Test
    void personSignStatusIsWrittenBackOnlyWhenSigned() {
        // Sign status works without a person name. The flow's personsignstatus is written only
        // once the provider row says signed; a false result leaves it false.
        String contractNo = start();
        SignReqParam anonymous = req();
        anonymous.setName(null);
        assertFalse((Boolean) call(SRV, "signStatus", anonymous, contractNo));
        assertFalse(flow(contractNo).getBoolean("personsignstatus"));
        personSigns(contractNo);
        assertTrue((Boolean) call(SRV, "signStatus", anonymous, contractNo));
        assertTrue(flow(contractNo).getBoolean("personsignstatus"));
        // An empty request gets auth status "2".
        assertEquals("2", call(SRV, "getAuthStatus", new SignReqParam()));
    }

    @Test
    void batchSignLinkNeedsContractsAndALegalEntity() {
        // The batch URL joins the contract numbers with commas in list order.
        String first = start();
        String second = start();
        Map<String, Object> params = new HashMap<>();
        params.put("contractNos", Arrays.asList(first, second));
        params.put("lawEntityId", law.getPkValue());
        assertEquals("/sign/" + first + "," + second, ((SignRespParam) call(SRV, "getBatchSignUrl", params)).getUrl());

        params.put("lawEntityId", 0L);
        // The second error appears while lawEntityId is still 0, so the contract list is checked
        // before the entity id.
        assertEquals("lawEntityId is empty", assertThrows(KDBizException.class, () -> call(SRV, "getBatchSignUrl", params)).getMessage());
        params.put("contractNos", Collections.emptyList());
        assertEquals("contractNos is empty", assertThrows(KDBizException.class, () -> call(SRV, "getBatchSignUrl", params)).getMessage());
    }

    @Test
    void aContractKeepsTheProviderOfItsSignConfig() {
        // The contract started under 1010_S still downloads through its own provider, via the
        // /file/ path, after that config is disabled and a 1020_S config is added. Once enableXk
        // adds 1030_S the same download throws, while a contract started after that can still be
        // cancelled.
        String contractNo = start();
        update(appCfg, "enable", "0");
        save("hrcs_esignappcfg", "esignsp", provider("1020_S", "1"), "lawentity", law, "appid", "B1", "enable", "1");
        assertEquals("/file/" + contractNo, ((SignRespParam) call(SRV, "getPrevAndDownNew", req(), contractNo)).getUrl());

        enableXk();
        assertThrows(KDBizException.class, () -> call(SRV, "getPrevAndDownNew", req(), contractNo));
        String xkContract = ((SignRespParam) call(SRV, "toSign", req())).getContractNo();
        assertTrue((Boolean) call(SRV, "cancelNew", req(), xkContract));
    }

    @Test
    void subjectExistsWithAnOnlineConfigOrACertifiedEnterprise() {
        // The subject exists while the app config is enabled. Once it is disabled the subject is
        // gone until the enterprise rows for 91X exist, and changing the entity's code to 91Y
        // breaks that match.
        assertTrue((Boolean) call(SRV, "contSubjectExistsNew", req()));
        update(appCfg, "enable", "0");
        assertFalse((Boolean) call(SRV, "contSubjectExistsNew", req()));

        enableXk();
        assertTrue((Boolean) call(SRV, "contSubjectExistsNew", req()));
        update(law, "uniformsocialcreditcode", "91Y");
        assertFalse((Boolean) call(SRV, "contSubjectExistsNew", req()));
    }

    @Test
    void localSealCheckNamesMissingThenUnauthorisedSeals() {
        // An empty string means every seal passes. Removing seal 502 reports the legal seal
        // missing, and a new legal seal 503 with no auth row is reported as unauthorised. With all
        // auth rows gone both types are unauthorised. corporateseal false leaves only the official
        // seal in the check, and signtype "3" returns empty again.
        assertEquals("", call(SRV, "checkSealExists", req()));
        new HRBaseServiceHelper("hrcs_cosealmgr").deleteByFilter(new QFilter[]{new QFilter("sealid", "=", "502")});
        assertEquals("未找到Acme的法人章，请确认系统中是否已维护/同步电子印章。", call(SRV, "checkSealExists", req()));
        seal(ESignConstants.SEAL_TYPE_ID_LEGAL, "503");
        assertEquals("Acme的法人章未授权，请确认完成印章授权后再操作。", call(SRV, "checkSealExists", req()));
        new HRBaseServiceHelper("hrcs_cosealauth").deleteByFilter(null);
        assertEquals("Acme的公章、法人章未授权，请确认完成印章授权后再操作。", call(SRV, "checkSealExists", req()));
        update(template, "corporateseal", false);
        assertEquals("Acme的公章未授权，请确认完成印章授权后再操作。", call(SRV, "checkSealExists", req()));
        update(template, "signtype", "3");
        assertEquals("", call(SRV, "checkSealExists", req()));
    }

    @Test
    void xkSealCheckAsksTheIntegrationServiceStepByStep() {
        // The other path uses an app config for the 1030_S provider with an extended parameter
        // businessId B1, and template sealway "1". Free-sign rows count only when both the credit
        // code and the businessId match, so B2 fails and B1 passes.
        DynamicObject xkCfg = save("hrcs_esignappcfg", "esignsp", enableXk());
        DynamicObject extParam = xkCfg.getDynamicObjectCollection("entryentity").addNew();
        extParam.set("key", "businessId");
        extParam.set("value", "B1");
        update(template, "sealway", "1");
        // Saving the config again also stores the businessId entry row, which was added after the
        // first save.
        update(xkCfg, "number", "XK");
        assertEquals("Acme的印章未授权免验证签，请确认完成印章授权后再操作。", call(SRV, "checkSealExists", req()));
        save("ccas_freesign", "uniformsocialcreditcode", "91X", "businessid", "B2", "sealid", "S1");
        assertEquals("Acme的印章未授权免验证签，请确认完成印章授权后再操作。", call(SRV, "checkSealExists", req()));
        save("ccas_freesign", "uniformsocialcreditcode", "91X", "businessid", "B1", "sealid", "S1");
        assertEquals("", call(SRV, "checkSealExists", req()));

        // Each later change replaces the earlier message. With no seal rows the official seal is
        // missing; a disabled enterprise overrides that; failed certification overrides the
        // disabled state; and an unknown code 91Y gives the integration error text. So
        // registration is checked before certification, certification before enablement, and
        // enablement before seals.
        new HRBaseServiceHelper("ccas_esignseal").deleteByFilter(null);
        assertEquals("未找到Acme的公章，请确认系统中是否已维护/同步电子印章。", call(SRV, "checkSealExists", req()));
        DynamicObject enterprise = new HRBaseServiceHelper("ccas_esignenterprise").queryOne("", new QFilter[0]);
        update(enterprise, "enablestatus", "disable");
        assertEquals("Acme已被禁用，请联系管理员。", call(SRV, "checkSealExists", req()));
        update(enterprise, "certifystatus", "fail");
        assertEquals("Acme未通过企业认证，请先完成企业认证。", call(SRV, "checkSealExists", req()));
        update(law, "uniformsocialcreditcode", "91Y");
        assertEquals("企业授权校验失败：enterprise 91Y is not registered。", call(SRV, "checkSealExists", req()));
    }

    @Test
    void uploadSignatureNeedsTheCorporateAndLegalSeals() {
        // Upload-signature passes with both seals present and fails once 502 is removed. Re-adding
        // a legal seal 503 and turning corporateseal off still gives false. After enableXk with
        // corporateseal on it passes, and deleting that provider's seal rows makes it fail.
        assertTrue((Boolean) call(SRV, "isUploadSignatureNew", req()));
        new HRBaseServiceHelper("hrcs_cosealmgr").deleteByFilter(new QFilter[]{new QFilter("sealid", "=", "502")});
        assertFalse((Boolean) call(SRV, "isUploadSignatureNew", req()));
        seal(ESignConstants.SEAL_TYPE_ID_LEGAL, "503");
        update(template, "corporateseal", false);
        assertFalse((Boolean) call(SRV, "isUploadSignatureNew", req()));

        enableXk();
        update(template, "corporateseal", true);
        assertTrue((Boolean) call(SRV, "isUploadSignatureNew", req()));
        new HRBaseServiceHelper("ccas_esignseal").deleteByFilter(null);
        assertFalse((Boolean) call(SRV, "isUploadSignatureNew", req()));
    }
}
