package app.util;

import P2.q_2;
import Z2.l_2;
import a3.h_2;

import android.content.Context;

public final class ContextCallback extends h_2 implements l_2 {
    public static final ContextCallback INSTANCE = new ContextCallback(1);

    public ContextCallback(int i) {
        super(i);
    }

    @Override // Z2.l_2
    public final Object d(Object obj) {
        a3.g.e((Context) obj, "");
        return q_2.f;
    }
}
