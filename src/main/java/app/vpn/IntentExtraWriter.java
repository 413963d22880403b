package app.vpn;

import android.content.Intent;

import core.NoValue;
import core.Tuple;
import functions.BinaryFunction;
import text.StringHelpers;

import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
 * Modes 0 and 1 put a String or string-ArrayList extra on the Intent target and return NoValue.
 * Any other mode treats the target as a char array and finds the first delimiter at or after
 * startIndex.
 */
public final class IntentExtraWriter implements BinaryFunction {

    public final int mode;
    public final Cloneable target;

    public IntentExtraWriter(Cloneable target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object apply(Object first, Object second) {
        int mode = this.mode;
        NoValue done = NoValue.INSTANCE;
        Cloneable cloneable = this.target;
        switch (mode) {
            case 0: {
                Intent putExtra = (Intent) cloneable;
                String key = (String) first;
                String value = (String) second;
                putExtra.putExtra(key, value);
                return done;
            }
            case 1: {
                Intent putStringArrayListExtra = (Intent) cloneable;
                String key = (String) first;
                ArrayList value = (ArrayList) second;
                putStringArrayListExtra.putStringArrayListExtra(key, value);
                return done;
            }
            default: {
                char[] delimiters = (char[]) cloneable;
                CharSequence text = (CharSequence) first;
                int startIndex = (Integer) second;
                int index = -1;
                // The general scan runs unless there is exactly one delimiter and the text is a
                // String. A negative startIndex is clamped to 0, and a start past the end finds
                // nothing.
                if (!(delimiters.length == 1) || !(text instanceof String)) {
                    if (startIndex < 0) {
                        startIndex = 0;
                    }
                    int lastIndex = StringHelpers.lastIndex(text);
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
                // No match gives null. A match returns (index, 1); for example, text "a,b" with
                // delimiter ',' from 0 gives (1, 1).
                if (index < 0) {
                    return null;
                }
                return new Tuple(Integer.valueOf(index), 1);
            }
        }
    }
}
