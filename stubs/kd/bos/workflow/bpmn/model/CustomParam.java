// Stand-in for the host platform's custom parameter of a workflow node: id, whether built in, name and value.
package kd.bos.workflow.bpmn.model;

public class CustomParam {

    private final String id;
    private final boolean builtIn;
    private final String name;
    private final String value;

    public CustomParam(String id, boolean builtIn, String name, String value) {
        this.id = id;
        this.builtIn = builtIn;
        this.name = name;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public boolean isBuiltIn() {
        return builtIn;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
