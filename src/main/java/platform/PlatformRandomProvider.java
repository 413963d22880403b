/*
 * Hands out the current thread's random generator each time one is asked for, so no generator is
 * shared between threads.
 */
package platform;

import core.random.RandomProvider;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The platform's own per-thread generator.
 */
public final class PlatformRandomProvider extends RandomProvider {
    @Override
    public final Random getRandom() {
        return ThreadLocalRandom.current();
    }
}
