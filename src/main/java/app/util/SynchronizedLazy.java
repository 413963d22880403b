/*
 * Holds the parts for a guarded cached value: a one-argument initializer, a coroutine scope, a
 * lock object made per instance and a cache slot that starts null.
 */
package app.util;

import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CoroutineScope;

public final class SynchronizedLazy {
    public final Function1 initializer;
    /**
     * volatile makes a write by one thread visible to reads on other threads without taking lock.
     */
    public volatile Object cachedValue;
    public final Object lock;
    public final CoroutineScope scope;

    public SynchronizedLazy(Function1 initializer, CoroutineScope scope) {
        this.initializer = initializer;
        this.scope = scope;
        this.lock = new Object();
    }
}
