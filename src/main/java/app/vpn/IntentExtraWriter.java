/*
 * Adapts one object to two jobs chosen by mode: in modes 0 and 1 it writes an extra onto an
 * Intent, and in other modes it searches text for a delimiter. The constructor stores the target
 * and the mode. Each put call casts the target and both arguments to the types that mode expects.
 */
package app.vpn;

import android.content.Intent;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
 * Modes 0 and 1 put a String or string-ArrayList extra on the Intent target and return Unit.
 * Any other mode treats the target as a char array and finds the first delimiter at or after
 * startIndex.
 */
public final class IntentExtraWriter {

    public final int mode;
    public final Cloneable target;

    public IntentExtraWriter(Cloneable target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    public final Object put(Object first, Object second) {
        int mode = this.mode;
        Unit done = Unit.INSTANCE;
        Cloneable target = this.target;
        switch (mode) {
            case 0: {
                Intent intent = (Intent) target;
                String key = (String) first;
                String value = (String) second;
                intent.putExtra(key, value);
                return done;
            }
            case 1: {
                Intent intent = (Intent) target;
                String key = (String) first;
                ArrayList value = (ArrayList) second;
                intent.putStringArrayListExtra(key, value);
                return done;
            }
            default: {
                char[] delimiters = (char[]) target;
                CharSequence text = (CharSequence) first;
                int startIndex = (Integer) second;
                int index = -1;
                // The single-char String case goes straight to String.indexOf, which treats a
                // negative start as 0. Every other case scans char by char against all delimiters.
                // Example: delimiters ';' and '=', text "a;b=c", start 0: position 0 fails and
                // position 1 matches, giving (1, 1).
                if (!(delimiters.length == 1) || !(text instanceof String)) {
                    if (startIndex < 0) {
                        startIndex = 0;
                    }
                    // Empty text gives lastIndex -1, so no scan runs and the result is null.
                    int lastIndex = StringsKt.getLastIndex(text);
                    if (startIndex <= lastIndex) {
                        int position = startIndex;
                        while (true) {
                            char current = text.charAt(position);
                            for (char delimiter : delimiters) {
                                if (delimiter == current) {
                                    index = position;
                                    break;
                                }
                            }
                            // The scan stops at the first match or at the last character, so later
                            // matches are never seen.
                            if (index >= 0 || position == lastIndex) {
                                break;
                            }
                            position++;
                        }
                    }
                } else {
                    int length = delimiters.length;
                    if (length == 0) {
                        throw new NoSuchElementException("Array is empty.");
                    }
                    if (length != 1) {
                        throw new IllegalArgumentException("Array has more than one element.");
                    }
                    index = ((String) text).indexOf(delimiters[0], startIndex);
                }
                if (index < 0) {
                    return null;
                }
                // The match is reported as a position and a length of 1, because each delimiter is
                // one character.
                return new Pair(Integer.valueOf(index), 1);
            }
        }
    }
}
