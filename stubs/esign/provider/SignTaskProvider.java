// Stand-in for an e-signature provider's server, reached through the plugin class that hrcs_esignspmgr names for each task interface. It keeps each app's sign tasks in memory: a task starts signing, finishes once the company (sign) and the person (handSign, at the hand-sign link) have signed, may be cancelled while signing and abolished once finished; another app's task, an unknown one or one in the wrong state is refused.
package esign.provider;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.exception.KDBizException;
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

public class SignTaskProvider implements InitiateSignTask, ObtainSignLink, CorpSignTask, DownLoadSignFile, CancelSignTask,
        QuerySignTask, DisuseSignTask, BatchInitiateSignTask {

    public static final String SIGNING = "signing";
    public static final String FINISHED = "finished";
    public static final String CANCELED = "canceled";
    public static final String ABOLISHED = "abolished";

    private static final Map<String, SignTask> TASKS = new ConcurrentHashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final String app;

    public SignTaskProvider(ESignAppInfo appInfo) {
        this.app = appInfo.getSpId() + "/" + appInfo.getAppId();
    }

    /** The person signs at the hand-sign link of the contract. */
    public static void handSign(String contractNo) {
        SignTask task = TASKS.get(contractNo);
        check(task, contractNo, task == null ? null : task.app, SIGNING).personSigned = true;
        task.finishIfSigned();
    }

    @Override
    public SignRespParam toSign(SignReqParam signReqParam) {
        String contractNo = "SC" + SEQUENCE.incrementAndGet();
        TASKS.put(contractNo, new SignTask(app));
        return new SignRespParam(contractNo, "/sign/" + contractNo, SIGNING);
    }

    @Override
    public SignRespParam getHandSignUrl(String contractNo, SignReqParam signReqParam) {
        return new SignRespParam(contractNo, "/sign/" + contractNo, task(contractNo, SIGNING).status);
    }

    @Override
    public SignRespParam sign(SignReqParam signReqParam, String contractNo) {
        SignTask task = task(contractNo, SIGNING);
        task.corpSigned = true;
        task.finishIfSigned();
        return new SignRespParam(contractNo, null, task.status);
    }

    @Override
    public SignRespParam getPrevAndDown(SignReqParam signReqParam, String contractNo) {
        return new SignRespParam(contractNo, "/file/" + contractNo, task(contractNo, null).status);
    }

    @Override
    public boolean cancel(SignReqParam signReqParam, String contractNo) {
        SignTask task = task(contractNo, null);
        if (!SIGNING.equals(task.status)) {
            return false;
        }
        task.status = CANCELED;
        return true;
    }

    @Override
    public boolean signStatus(SignReqParam signReqParam, String contractNo) {
        return task(contractNo, null).personSigned;
    }

    @Override
    public boolean contractSignStatus(SignReqParam signReqParam, String contractNo) {
        return FINISHED.equals(task(contractNo, null).status);
    }

    @Override
    public SignRespParam abolish(String preContractNo, SignReqParam signReqParam) {
        SignTask task = task(preContractNo, FINISHED);
        task.status = ABOLISHED;
        return new SignRespParam(preContractNo, null, task.status);
    }

    @Override
    @SuppressWarnings("unchecked")
    public SignRespParam getBatchSignUrl(Map<String, Object> params) {
        List<String> contractNos = (List<String>) params.get("contractNos");
        contractNos.forEach(contractNo -> task(contractNo, SIGNING));
        String joined = String.join(",", contractNos);
        return new SignRespParam(joined, "/sign/" + joined, SIGNING);
    }

    private SignTask task(String contractNo, String status) {
        return check(TASKS.get(contractNo), contractNo, app, status);
    }

    private static SignTask check(SignTask task, String contractNo, String app, String status) {
        if (task == null || !task.app.equals(app)) {
            throw new KDBizException("sign task " + contractNo + " not found");
        }
        if (status != null && !status.equals(task.status)) {
            throw new KDBizException("sign task " + contractNo + " is " + task.status);
        }
        return task;
    }

    private static final class SignTask {
        private final String app;
        private String status = SIGNING;
        private boolean corpSigned;
        private boolean personSigned;

        private SignTask(String app) {
            this.app = app;
        }

        private void finishIfSigned() {
            if (corpSigned && personSigned) {
                status = FINISHED;
            }
        }
    }
}
