package core.random;

import kotlin.jvm.internal.Intrinsics;

import java.util.Random;

import supply.IndexedSupplier;

public final class PooledRandomProvider extends RandomProvider {
   public final IndexedSupplier randomPool;

   public PooledRandomProvider() {
      this.randomPool = new IndexedSupplier(6);
   }

   @Override
   public final Random getRandom() {
      // the pooled object is cast straight to Random, so the supplier may only ever yield Random
      // instances
      Object random = this.randomPool.get();
      Intrinsics.checkNotNullExpressionValue(random, "get(...)");
      return (Random)random;
   }
}
