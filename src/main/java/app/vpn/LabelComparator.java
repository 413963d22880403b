/*
 * Orders label maps by their "label" entry, compared case-insensitively with Locale.ROOT
 * lower-casing. A missing or non-String label becomes a null key, and null keys sort before every
 * label.
 */
package app.vpn;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

public final class LabelComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        Object firstValue = ((Map) first).get("label");
        Comparable firstKey = null;
        String firstLabel = firstValue instanceof String ? (String) firstValue : null;
        if (firstLabel != null) {
            firstKey = firstLabel.toLowerCase(Locale.ROOT);
        }
        Object secondValue = ((Map) second).get("label");
        String secondLabel = secondValue instanceof String ? (String) secondValue : null;
        Comparable secondKey = secondLabel != null ? secondLabel.toLowerCase(Locale.ROOT) : null;

        // Two null keys compare as 0 here. Equal non-null keys reach compareTo, so "Apple" against
        // "apple" also gives 0.
        if (firstKey == secondKey) {
            return 0;
        }
        if (firstKey == null) {
            return -1;
        }
        if (secondKey == null) {
            return 1;
        }

        return firstKey.compareTo(secondKey);
    }
}
