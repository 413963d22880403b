package status;

import app.vpn.ClashApiInfo;

import java.util.HashMap;

/**
 * The map sent on neo/vpn_status for each status change.
 */
public final class StatusPayload {
    /**
     * reason is the error reason of a failed start, or null; startTag is the start intent's tag,
     * -1 without one; clashApi is null unless the config enables the Clash API.
     */
    public static HashMap build(String status, long startTime, boolean running, String reason, ClashApiInfo clash, long startTag, boolean noReset) {
        HashMap payload = new HashMap(8);
        payload.put("status", status);
        payload.put("startTime", startTime);
        payload.put("running", running);
        payload.put("reason", reason);
        HashMap clashApi = null;
        if (clash != null) {
            clashApi = new HashMap(2);
            clashApi.put("controller", clash.controller);
            clashApi.put("secret", clash.secret);
        }
        payload.put("clashApi", clashApi);
        payload.put("startTag", startTag);
        payload.put("noReset", noReset);
        return payload;
    }
}
