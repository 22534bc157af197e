// Stand-in for the HR platform's extension point of dynamic authorisation: the objects a business event authorises.
package kd.hr.hbp.business.service.perm.dyna;

import java.util.Map;

import kd.bos.bec.model.KDBizEvent;

public interface IDynaAuthObjectParser {

    Map<String, Object> parseAuthObjectByBizEvent(KDBizEvent bizEvent);
}
