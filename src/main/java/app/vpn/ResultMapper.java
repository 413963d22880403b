package app.vpn;

import java.util.ArrayList;
import java.util.List;

/**
 * Kind 0 returns the looked-up value only if it is a String. Any other kind keeps the String items
 * of a List, e.g. ["a", 1, "b"] gives ["a", "b"], and a non-list gives null.
 */
public final class ResultMapper implements Z2.l_2 {
    public final int kind;
    public final P2.a_2 source;

    public ResultMapper(P2.a_2 source, int i) {
        this.kind = i;
        this.source = source;
    }

    @Override // Z2.l_2
    public final Object d(Object obj) {
        int i = this.kind;
        String it = (String) obj;
        switch (i) {
            case 0:
                Object value = this.source.d(it);
                return value instanceof String ? (String) value : null;
            default:
                Object values = this.source.d(it);
                List list = values instanceof List ? (List) values : null;
                if (list != null) {
                    ArrayList arrayList = new ArrayList();
                    for (Object item : list) {
                        if (item instanceof String) {
                            arrayList.add((String) item);
                        }
                    }
                    return arrayList;
                }
                return null;
        }
    }
}
