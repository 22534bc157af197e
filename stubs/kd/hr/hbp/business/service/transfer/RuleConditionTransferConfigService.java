// Stand-in for the HR platform transfer tool's rule-condition helper: the given field of each row holds a rule
// condition JSON {"filterRow": [{"entityNumber", "fieldName", "compareType", "value": [{"value"}]}]}, each condition
// on a field of the entity it names (or of the filter entity given on validation); values are converted as the
// filter-condition helper does. Built with checkField, validation also reports conditions on fields the entity lacks.
package kd.hr.hbp.business.service.transfer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;

public class RuleConditionTransferConfigService {

    private final FilterConditionTransferConfigService conditionService;
    private final boolean checkField;

    public RuleConditionTransferConfigService(ITransferConfigService transferService) {
        this(transferService, false);
    }

    public RuleConditionTransferConfigService(ITransferConfigService transferService, boolean checkField) {
        this.conditionService = new FilterConditionTransferConfigService(transferService);
        this.checkField = checkField;
    }

    public void specialFieldPackaging(String fieldName, List<RowDataBean> rowDataBeanList) {
        conditionService.convert(null, fieldName, rowDataBeanList, null, false);
    }

    public Map<Object, List<TransferFieldErrPromptBo>> validationConversionData(String entityNumber, String fieldName,
            String filterEntityNumber, List<RowDataBean> rowDataBeanList) {
        Map<Object, List<TransferFieldErrPromptBo>> errorMsg = new HashMap<>(16);
        conditionService.convert(filterEntityNumber, fieldName, rowDataBeanList, errorMsg, checkField);
        return errorMsg;
    }
}
