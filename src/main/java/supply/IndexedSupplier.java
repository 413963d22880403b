package supply;

import java.util.Random;

/**
 * A per-thread value; index 6 supplies a Random for each thread.
 */
public final class IndexedSupplier extends ThreadLocal {
    public final int index;

    public IndexedSupplier(int index) {
        this.index = index;
    }

    @Override
    protected final Object initialValue() {
        return new Random();
    }
}
