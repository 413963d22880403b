package app.util;

import Z2.l_2;
import i3.v_2;

public final class SynchronizedLazy {
    public final l_2 initializer;
    public volatile A0.c_2 cachedValue;
    public final Object lock;
    public final v_2 scope;

    public SynchronizedLazy(l_2 initializer, v_2 scope) {
        this.initializer = initializer;
        this.scope = scope;
        this.lock = new Object();
    }
}
