// Stand-in for the host platform's request context: current user, org, language and trace id, from the
// settings kd.user and kd.org (defaults 0). A context copied onto a pool thread with copyAndSet serves
// that thread; other threads share the process-wide one.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final RequestContext SHARED = new RequestContext(Long.getLong("kd.user", 0L), Long.getLong("kd.org", 0L));
    private static final ThreadLocal<RequestContext> COPIED = new ThreadLocal<>();

    private long currUserId;
    private long orgId;
    private Lang lang = Lang.zh_CN;
    private final String traceId = UUID.randomUUID().toString().replace("-", "");

    private RequestContext(long currUserId, long orgId) {
        this.currUserId = currUserId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        RequestContext copied = COPIED.get();
        return copied == null ? SHARED : copied;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public static RequestContext copyAndSet(RequestContext source) {
        RequestContext copy = new RequestContext(source.currUserId, source.orgId);
        copy.lang = source.lang;
        COPIED.set(copy);
        return copy;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public String getTraceId() {
        return traceId;
    }
}
