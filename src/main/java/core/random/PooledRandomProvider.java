/*
 * Gives each thread its own java.util.Random, created on that thread's first getRandom call, so no
 * Random instance from this provider is shared across threads.
 */
package core.random;

import kotlin.jvm.internal.Intrinsics;

import java.util.Random;

public final class PooledRandomProvider extends RandomProvider {
   public final ThreadLocal<Random> randomPool;

   public PooledRandomProvider() {
      this.randomPool = ThreadLocal.withInitial(Random::new);
   }

   @Override
   public final Random getRandom() {
      Random random = this.randomPool.get();
      Intrinsics.checkNotNullExpressionValue(random, "get(...)");
      return random;
   }
}
