package app.vpn;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

/**
 * Orders maps by "label", ignoring case under Locale.ROOT. A missing or non-string label sorts
 * before any string, and two such maps compare as equal.
 */
public final class LabelComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        Object value = ((Map) obj).get("label");
        Comparable comparable = null;
        String str = value instanceof String ? (String) value : null;
        if (str != null) {
            comparable = str.toLowerCase(Locale.ROOT);
        }
        Object value2 = ((Map) obj2).get("label");
        String str2 = value2 instanceof String ? (String) value2 : null;
        Comparable comparable2 = str2 != null ? str2.toLowerCase(Locale.ROOT) : null;

        // This catches the case where both labels are missing; equal non-null labels fall through
        // to compareTo.
        if (comparable == comparable2) {
            return 0;
        }
        if (comparable == null) {
            return -1;
        }
        if (comparable2 == null) {
            return 1;
        }

        return comparable.compareTo(comparable2);
    }
}
