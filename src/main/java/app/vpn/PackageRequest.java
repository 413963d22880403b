/*
 * Value pairing a scope with a list of package names, with field-based equality, hashing and a
 * string form.
 */
package app.vpn;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PackageRequest {

    public final ScopeType scope;

    public final List packages;

    public PackageRequest(ScopeType scope, List packages) {
        this.scope = scope;
        this.packages = packages;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PackageRequest)) {
            return false;
        }
        PackageRequest other2 = (PackageRequest) other;
        if (this.scope != other2.scope) {
            return false;
        }
        // Intrinsics.areEqual treats two null lists as equal and otherwise uses List.equals, so
        // the order of the packages matters.
        if (!Intrinsics.areEqual(this.packages, other2.packages)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Computed as scope*31 + packages, matching the two fields compared in equals.
        return this.packages.hashCode() + (this.scope.hashCode() * 31);
    }

    public final String toString() {
        return "Request(scope=" + this.scope + ", packages=" + this.packages + ')';
    }

    static {
        new PackageRequest(ScopeType.ALL, CollectionsKt.emptyList());
    }
}
