// Stand-in for the host platform's dimension-object answer: all, or the listed objects.
package kd.bos.permission.api;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

public class HasPermDimObjResultImpl implements HasPermDimObjResult {

    private final boolean hasAll;
    private final List<Long> dimObjs;

    public HasPermDimObjResultImpl(boolean hasAll, List<Long> dimObjs) {
        this.hasAll = hasAll;
        this.dimObjs = dimObjs;
    }

    @Override
    public boolean isHasAllDimObjPerm() {
        return hasAll;
    }

    @Override
    public List<Long> getHasPermDimObjs() {
        return dimObjs;
    }

    public String toSerializeStr() {
        return new JSONObject(true).fluentPut("hasAll", hasAll).fluentPut("dimObjs", dimObjs).toJSONString();
    }
}
