package com.google.android.play.core.integrity;

/** Stand-in for the Play Integrity API: a token request. */
public class IntegrityTokenRequest {
    final String nonce;
    final long cloudProjectNumber;

    IntegrityTokenRequest(String nonce, long cloudProjectNumber) {
        this.nonce = nonce;
        this.cloudProjectNumber = cloudProjectNumber;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String nonce;
        private long cloudProjectNumber;

        public Builder setNonce(String nonce) {
            this.nonce = nonce;
            return this;
        }

        public Builder setCloudProjectNumber(long cloudProjectNumber) {
            this.cloudProjectNumber = cloudProjectNumber;
            return this;
        }

        /**
         * Accepts an unset nonce here; the library's build() throws IllegalStateException without
         * one.
         */
        public IntegrityTokenRequest build() {
            return new IntegrityTokenRequest(nonce, cloudProjectNumber);
        }
    }
}
