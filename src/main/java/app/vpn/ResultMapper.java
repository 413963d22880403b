/*
 * Filters what a source function returns for a String key. With kind 0 the value is returned only
 * if it is a String, else null; with any other kind a List yields a new list of just its String
 * items and anything else yields null, e.g. ["a", 1, "b"] becomes ["a", "b"].
 */
package app.vpn;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final class ResultMapper implements Function1 {
    public final int kind;
    public final Function1 source;

    public ResultMapper(Function1 source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Object invoke(Object key) {
        int kind = this.kind;
        String name = (String) key;
        switch (kind) {
            case 0:
                Object value = this.source.invoke(name);
                return value instanceof String ? (String) value : null;
            default:
                Object values = this.source.invoke(name);
                List list = values instanceof List ? (List) values : null;
                if (list != null) {
                    ArrayList strings = new ArrayList();
                    for (Object item : list) {
                        if (item instanceof String) {
                            strings.add((String) item);
                        }
                    }
                    return strings;
                }
                return null;
        }
    }
}
