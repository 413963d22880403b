package com.google.android.play.core.integrity;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Integrity API. No Google server signs anything here: the token only
 * carries the request back (package, nonce, cloud project number) as Base64 JSON. A test may make
 * the service report that it is not available.
 */
public class IntegrityManager {
    private static boolean available = true;
    private final String packageName;

    IntegrityManager(String packageName) {
        this.packageName = packageName;
    }

    /** For tests only: whether the service answers from now on. */
    public static void setAvailableForTest(boolean isAvailable) {
        available = isAvailable;
    }

    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        if (!available) {
            return Tasks.forException(new IntegrityServiceException(IntegrityServiceException.API_NOT_AVAILABLE));
        }
        try {
            String payload = new JSONObject()
                    .put("packageName", packageName)
                    .put("nonce", request.nonce)
                    .put("cloudProjectNumber", request.cloudProjectNumber)
                    .toString();
            return Tasks.forResult(new IntegrityTokenResponse(
                    Base64.encodeToString(payload.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE)));
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }
}
