// Stand-in for the host platform's language settings. Rule: the enabled languages are the bos_language rows (number) whose enable is true, in store order.
package kd.bos.servicehelper.inte;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.inte.api.EnabledLang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InteServiceHelper {

    public static List<EnabledLang> getMultiLangEnabledLang() {
        return Arrays.stream(BusinessDataServiceHelper.load("bos_language", "number", new QFilter[]{new QFilter("enable", "=", true)}))
                .map(lang -> new EnabledLang(lang.getString("number"))).collect(Collectors.toList());
    }
}
