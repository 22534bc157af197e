// Stand-in for the common part of the HR platform's permission result models: "all", or the values
// the user may use.
package kd.hr.hbp.common.model;

import java.io.Serializable;

public abstract class PermResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean hasAll;
    private final T values;

    protected PermResult(boolean hasAll, T values) {
        this.hasAll = hasAll;
        this.values = values;
    }

    public boolean isHasAll() {
        return hasAll;
    }

    public T getValues() {
        return values;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{hasAll=" + hasAll + ", values=" + values + "}";
    }
}
