// Stand-in for the HR platform's extension point of dynamic authorisation: the value of a rule item for an employee.
package kd.hr.hbp.business.service.perm.dyna;

import java.util.List;
import java.util.Map;

public interface IDynaRuleItemValueParser {

    List<Object> parseRuleItemValue(Long dynaRuleItemId, Long employeeId, Long assignmentId, Long userId,
            Map<String, Object> customParam);
}
