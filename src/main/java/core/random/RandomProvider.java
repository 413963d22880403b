package core.random;

import java.util.Random;

/**
 * Hands out the Random that the current thread should use.
 */
public abstract class RandomProvider {
    public abstract Random getRandom();
}
