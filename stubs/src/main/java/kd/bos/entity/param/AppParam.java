package kd.bos.entity.param;

/**
 * Stand-in for the platform's application parameter key (stubs/).
 */
public class AppParam {

    private final String appId;
    private final String viewType;
    private final Long orgId;
    private final Long acctBookId;

    public AppParam(String appId, String viewType, Long orgId, Long acctBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.acctBookId = acctBookId;
    }

    public String getAppId() {
        return appId;
    }

    public String getViewType() {
        return viewType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getAcctBookId() {
        return acctBookId;
    }
}
