// Stand-in for the host platform: the caller's context (organisation, user, address).
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();
    private long orgId = Long.getLong("imc.orgid", 0L);
    private String userId = System.getProperty("imc.userid", "1");
    private String clientFullContextPath = "http://127.0.0.1:8080/ierp/";

    /**
     * Every thread shares this one context here; the platform keeps one per request thread.
     */
    public static RequestContext get() {
        return CONTEXT;
    }

    public static RequestContext getOrCreate() {
        return CONTEXT;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String path) {
        this.clientFullContextPath = path;
    }
}
