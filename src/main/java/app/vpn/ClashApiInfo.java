/*
 * Immutable pair of a Clash API controller address and its secret. Equality and hash code combine
 * both fields, and the string form prints both, the secret included.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class ClashApiInfo {
    public final String controller;
    public final String secret;

    public ClashApiInfo(String controller, String secret) {
        this.controller = controller;
        this.secret = secret;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ClashApiInfo)) {
            return false;
        }
        ClashApiInfo clashApiInfo = (ClashApiInfo) other;
        if (!Intrinsics.areEqual(this.controller, clashApiInfo.controller) || !Intrinsics.areEqual(this.secret, clashApiInfo.secret)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Both fields must be non-null here, because this calls hashCode on each directly, while
        // equals compares them with null-safe checks.
        return this.secret.hashCode() + (this.controller.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "ClashApiInfo(controller=" + this.controller + ", secret=" + this.secret + ")";
    }
}
