// Stand-in for the HR platform's extension-plugin proxy. Rule: the plugins of an extension point are the
// rows of hbp_extplugin whose extpoint is the point's name, in the order stored, each a new instance of
// the class named in pluginclass; callReplace calls each plugin and returns their results in that order,
// callReplaceIfPresent does the same when there are plugins and otherwise calls the default instance and
// returns its one result. The fourth constructor argument (null in every caller) is not used.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class HRPluginProxy<T> {

    private final T defaultPlugin;
    private final Class<T> pluginType;
    private final String extPointName;

    public HRPluginProxy(T defaultPlugin, Class<T> pluginType, String extPointName, Object unused) {
        this.defaultPlugin = defaultPlugin;
        this.pluginType = pluginType;
        this.extPointName = extPointName;
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (DynamicObject row : EntityStore.get().load("hbp_extplugin",
                new QFilter[]{new QFilter("extpoint", "=", extPointName)}, null, 0, 0)) {
            try {
                results.add(call.apply(pluginType.cast(Class.forName(row.getString("pluginclass"))
                        .getDeclaredConstructor().newInstance())));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plugin " + row.getString("pluginclass") + " cannot be created", e);
            }
        }
        return results;
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = callReplace(call);
        return results.isEmpty() ? Collections.singletonList(call.apply(defaultPlugin)) : results;
    }
}
