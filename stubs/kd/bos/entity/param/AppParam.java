/*
 * Stand-in for the host platform's application-parameter key: which application's parameters.
 */
package kd.bos.entity.param;

public class AppParam {

    private final String appId;

    /** The view type, organisation and account book narrow the host's lookup; the stand-in keys by app. */
    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
