package com.google.android.play.core.integrity;

/** Stand-in for the Play Integrity API: the token answer. */
public class IntegrityTokenResponse {
    private final String token;

    IntegrityTokenResponse(String token) {
        this.token = token;
    }

    public String token() {
        return token;
    }
}
