// Stand-in for the host platform's workflow task service, its text parser only. Rule: each {path} in an expression becomes the record's value at that dotted path (a multi-language value in the scope's "lang" language when set), "" when there is none.
package kd.bos.workflow.engine.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;

public class TaskServiceImpl {

    private static final Pattern FIELD = Pattern.compile("\\{([\\w.]+)}");

    public TaskServiceImpl(ProcessEngineConfigurationImpl configuration) {
    }

    public void setCommandExecutor(Object commandExecutor) {
    }

    public String contentParser(String expression, DynamicObject record, BusinessModelVariableScope scope, boolean escape) {
        Object lang = scope.getTransientVariable("lang");
        Matcher field = FIELD.matcher(expression);
        StringBuilder text = new StringBuilder();
        while (field.find()) {
            Object value = record.get(field.group(1));
            String part = value instanceof LocaleString && lang != null ? ((LocaleString) value).get(lang) : record.getString(field.group(1));
            field.appendReplacement(text, Matcher.quoteReplacement(part == null ? "" : part));
        }
        field.appendTail(text);
        return text.toString();
    }
}
