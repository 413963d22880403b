package app.vpn;

import java.util.Arrays;
import java.util.List;

/**
 * Which apps the tunnel covers: all of them, only the listed ones, or all but the listed ones.
 * key is the appScope name Dart sends.
 */
public enum ScopeType {
    ALL("all"),
    INCLUDE("include"),
    EXCLUDE("exclude");

    public static final List<ScopeType> ENTRIES = Arrays.asList(values());
    public final String key;

    ScopeType(String key) {
        this.key = key;
    }
}
