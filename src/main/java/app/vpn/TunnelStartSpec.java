/*
 * Describes how to start the tunnel: config JSON, per-app scope, an optional CDN link with a
 * whitelist kind, and an optional nested spec for the normal config. writeTo flattens it into
 * intent extras through a string writer and a list writer, and VpnUtils.buildSpec reads the same
 * keys back. Only the top-level spec, written with an empty prefix, carries cdnLink, whitelistKind
 * and the nested spec, which uses the "normal." prefix.
 */
package app.vpn;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class TunnelStartSpec {
    public final String config;
    public final PackageRequest scope;
    public final String cdnLink;
    public final String whitelistKind;
    public final TunnelStartSpec normal;

    public TunnelStartSpec(String config, PackageRequest scope, String cdnLink, String whitelistKind, TunnelStartSpec tunnelStartSpec) {
        this.config = config;
        this.scope = scope;
        this.cdnLink = cdnLink;
        this.whitelistKind = whitelistKind;
        this.normal = tunnelStartSpec;
    }

    /**
     * An empty cdnLink means no whitelist; cdnLink itself must be non-null.
     */
    public final boolean hasCdnLink() {
        return this.cdnLink.length() > 0;
    }

    /**
     * A non-null configFile is written in place of the inline JSON, so the reader loads the config
     * from that path instead.
     */
    public final void writeTo(IntentExtraWriter stringWriter, IntentExtraWriter listWriter, String configFile, String normalConfigFile, String prefix) {
        if (configFile == null) {
            stringWriter.put(prefix.concat("configJson"), this.config);
        } else {
            stringWriter.put(prefix.concat("configFile"), configFile);
        }
        PackageRequest packageRequest = this.scope;
        stringWriter.put(prefix.concat("appScope"), packageRequest.scope.key);
        listWriter.put(prefix.concat("appPackages"), new ArrayList<>(packageRequest.packages));
        // A nested spec (non-empty prefix) or a spec without a CDN link stops here, so at most one
        // level of nesting is written.
        if (prefix.length() != 0 || !hasCdnLink()) {
            return;
        }
        stringWriter.put("cdnLink", this.cdnLink);
        String kind = this.whitelistKind;
        if (kind != null) {
            stringWriter.put("whitelistKind", kind);
        }
        TunnelStartSpec tunnelStartSpec = this.normal;
        if (tunnelStartSpec != null) {
            // The nested spec gets normalConfigFile as its own config file, under keys such as
            // normal.configJson or normal.configFile, normal.appScope and normal.appPackages.
            tunnelStartSpec.writeTo(stringWriter, listWriter, normalConfigFile, null, "normal.");
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TunnelStartSpec)) {
            return false;
        }
        TunnelStartSpec tunnelStartSpec = (TunnelStartSpec) other;
        if (!Intrinsics.areEqual(this.config, tunnelStartSpec.config) || !Intrinsics.areEqual(this.scope, tunnelStartSpec.scope) || !Intrinsics.areEqual(this.cdnLink, tunnelStartSpec.cdnLink) || !Intrinsics.areEqual(this.whitelistKind, tunnelStartSpec.whitelistKind) || !Intrinsics.areEqual(this.normal, tunnelStartSpec.normal)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier chain; a null whitelistKind or normal counts as 0, while config,
        // scope and cdnLink must be non-null.
        int result = this.config.hashCode() * 31;
        result = (this.scope.hashCode() + result) * 31;
        int h = (this.cdnLink.hashCode() + result) * 31;
        int i = 0;
        String kind = this.whitelistKind;
        int hashCode = (h + (kind == null ? 0 : kind.hashCode())) * 31;
        TunnelStartSpec tunnelStartSpec = this.normal;
        if (tunnelStartSpec != null) {
            i = tunnelStartSpec.hashCode();
        }
        return hashCode + i;
    }

    @Override
    public final String toString() {
        // Prints only the scope key, package count and flags, never the config or link text.
        String scopeKey = this.scope.scope.key;
        int size = this.scope.packages.size();
        boolean hasCdnLink = hasCdnLink();
        boolean hasNormal = this.normal != null;
        StringBuilder sb = new StringBuilder("TunnelStartSpec(apps=");
        sb.append(scopeKey);
        sb.append("/");
        sb.append(size);
        sb.append(", whitelist=");
        sb.append(hasCdnLink);
        sb.append(", kind=");
        sb.append(this.whitelistKind);
        sb.append(", normal=");
        sb.append(hasNormal);
        sb.append(")");
        return sb.toString();
    }
}
