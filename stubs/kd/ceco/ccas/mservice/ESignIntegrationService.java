// Stand-in for another app's (ceco/ccas) e-signature integration service. It answers from its own data, by the uniformSocialCreditCode argument: ccas_esignenterprise (certifystatus, enablestatus; an unknown enterprise fails), ccas_esignseal (sealid, sealname) and ccas_freesign (sealid, businessid; only the given businessId when one is passed).
package kd.ceco.ccas.mservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mservice.result.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ESignIntegrationService {

    public ApiResult queryEnterpriseAuthStatus(Map<String, Object> args) {
        List<Map<String, Object>> enterprises = rows("ccas_esignenterprise",
                "certifystatus certifyStatus, enablestatus enableStatus", args, null);
        return enterprises.isEmpty() ? ApiResult.fail("enterprise " + args.get("uniformSocialCreditCode") + " is not registered")
                : ApiResult.success(enterprises.get(0));
    }

    public ApiResult querySealList(Map<String, Object> args) {
        return ApiResult.success(Collections.singletonMap("sealInfos", rows("ccas_esignseal", "sealid sealId, sealname sealName", args, null)));
    }

    public ApiResult queryFreeSignInfoList(Map<String, Object> args) {
        QFilter businessFilter = args.containsKey("businessId") ? new QFilter("businessid", "=", args.get("businessId")) : null;
        return ApiResult.success(Collections.singletonMap("freeSignInfos",
                rows("ccas_freesign", "sealid sealId, businessid businessId", args, businessFilter)));
    }

    private static List<Map<String, Object>> rows(String entity, String select, Map<String, Object> args, QFilter more) {
        QFilter filter = new QFilter("uniformsocialcreditcode", "=", args.get("uniformSocialCreditCode"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, select, new QFilter[]{more == null ? filter : filter.and(more)})) {
            rows.add(row.getValues());
        }
        return rows;
    }
}
