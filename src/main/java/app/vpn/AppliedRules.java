/*
 * Immutable record of an applied app filter: the scope plus the allowed, disallowed and skipped
 * package lists, with value equality and a readable string form.
 */
package app.vpn;

import java.util.ArrayList;

public final class AppliedRules {

    public final ScopeType scope;

    public final ArrayList allowed;

    public final ArrayList disallowed;

    public final ArrayList skipped;

    public AppliedRules(ScopeType scope, ArrayList allowed, ArrayList disallowed, ArrayList skipped) {
        this.scope = scope;
        this.allowed = allowed;
        this.disallowed = disallowed;
        this.skipped = skipped;
    }

    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof AppliedRules) {
                AppliedRules other2 = (AppliedRules) other;
                // Scope is compared by reference and each list with ArrayList.equals, so the same
                // packages in a different order make two records unequal.
                if (this.scope == other2.scope && this.allowed.equals(other2.allowed) && this.disallowed.equals(other2.disallowed) && this.skipped.equals(other2.skipped)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Standard 31-multiplier fold: ((scope*31 + allowed)*31 + disallowed)*31 + skipped, built
        // from the same fields equals compares.
        int result = this.scope.hashCode() * 31;
        return this.skipped.hashCode() + ((this.disallowed.hashCode() + ((this.allowed.hashCode() + result) * 31)) * 31);
    }

    public final String toString() {
        return "Applied(scope=" + this.scope + ", allowed=" + this.allowed + ", disallowed=" + this.disallowed + ", skipped=" + this.skipped + ')';
    }
}
