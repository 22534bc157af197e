// Stand-in for an e-signature provider's server, reached through the plugin class that hrcs_esignspmgr names for each task interface. It keeps each app's sign tasks as esign_signtask rows of the entity store (number, app, status, corpsigned, personsigned), numbering a new one after the highest stored number: a task starts signing and reads as finished once the company (sign) and the person have signed; the person signs at the hand-sign link, outside this program (here: set the row's personsigned to true); a task may be cancelled while signing and abolished once finished; another app's task, an unknown one or one in the wrong state is refused.
package esign.provider;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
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
 * Every lookup goes through task(), which refuses a number stored for another app (the key is
 * spId/appId) and first turns a signing task with both flags set into finished. So after the
 * person signs, a status read already reports finished, though only sign or abolish saves that
 * status. A new number is the highest stored suffix after "SC" plus one, e.g. SC7 gives SC8.
 * Cancel answers false, not an error, for a known task that is no longer signing. The batch URL
 * joins the numbers with commas after checking that each one is signing.
 */
public class SignTaskProvider implements InitiateSignTask, ObtainSignLink, CorpSignTask, DownLoadSignFile, CancelSignTask,
        QuerySignTask, DisuseSignTask, BatchInitiateSignTask {

    public static final String SIGNING = "signing";
    public static final String FINISHED = "finished";
    public static final String CANCELED = "canceled";
    public static final String ABOLISHED = "abolished";

    private static final String TASK = "esign_signtask";

    private final String app;

    public SignTaskProvider(ESignAppInfo appInfo) {
        this.app = appInfo.getSpId() + "/" + appInfo.getAppId();
    }

    @Override
    public SignRespParam toSign(SignReqParam signReqParam) {
        long last = QueryServiceHelper.query(TASK, "number", null).stream()
                .mapToLong(row -> Long.parseLong(row.getString("number").substring(2))).max().orElse(0);
        String contractNo = "SC" + (last + 1);
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(TASK);
        task.set("number", contractNo);
        task.set("app", app);
        task.set("status", SIGNING);
        task.set("corpsigned", false);
        task.set("personsigned", false);
        SaveServiceHelper.save(new DynamicObject[]{task});
        return new SignRespParam(contractNo, "/sign/" + contractNo, SIGNING);
    }

    @Override
    public SignRespParam getHandSignUrl(String contractNo, SignReqParam signReqParam) {
        return new SignRespParam(contractNo, "/sign/" + contractNo, task(contractNo, SIGNING).getString("status"));
    }

    @Override
    public SignRespParam sign(SignReqParam signReqParam, String contractNo) {
        DynamicObject task = task(contractNo, SIGNING);
        task.set("corpsigned", true);
        finishIfSigned(task);
        return new SignRespParam(contractNo, null, save(task, task.getString("status")));
    }

    @Override
    public SignRespParam getPrevAndDown(SignReqParam signReqParam, String contractNo) {
        return new SignRespParam(contractNo, "/file/" + contractNo, task(contractNo, null).getString("status"));
    }

    @Override
    public boolean cancel(SignReqParam signReqParam, String contractNo) {
        DynamicObject task = task(contractNo, null);
        if (!SIGNING.equals(task.getString("status"))) {
            return false;
        }
        save(task, CANCELED);
        return true;
    }

    @Override
    public boolean signStatus(SignReqParam signReqParam, String contractNo) {
        return task(contractNo, null).getBoolean("personsigned");
    }

    @Override
    public boolean contractSignStatus(SignReqParam signReqParam, String contractNo) {
        return FINISHED.equals(task(contractNo, null).getString("status"));
    }

    @Override
    public SignRespParam abolish(String preContractNo, SignReqParam signReqParam) {
        return new SignRespParam(preContractNo, null, save(task(preContractNo, FINISHED), ABOLISHED));
    }

    @Override
    @SuppressWarnings("unchecked")
    public SignRespParam getBatchSignUrl(Map<String, Object> params) {
        List<String> contractNos = (List<String>) params.get("contractNos");
        contractNos.forEach(contractNo -> task(contractNo, SIGNING));
        String joined = String.join(",", contractNos);
        return new SignRespParam(joined, "/sign/" + joined, SIGNING);
    }

    private DynamicObject task(String contractNo, String status) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(TASK, "", new QFilter[]{new QFilter("number", "=", contractNo)});
        if (task == null || !app.equals(task.getString("app"))) {
            throw new KDBizException("sign task " + contractNo + " not found");
        }
        finishIfSigned(task);
        if (status != null && !status.equals(task.getString("status"))) {
            throw new KDBizException("sign task " + contractNo + " is " + task.getString("status"));
        }
        return task;
    }

    private static void finishIfSigned(DynamicObject task) {
        if (SIGNING.equals(task.getString("status")) && task.getBoolean("corpsigned") && task.getBoolean("personsigned")) {
            task.set("status", FINISHED);
        }
    }

    private static String save(DynamicObject task, String status) {
        task.set("status", status);
        SaveServiceHelper.save(new DynamicObject[]{task});
        return status;
    }
}
