package core.random;

import platform.PlatformRandomProvider;

import versions.PlatformVersion;

public abstract class RandomSource {
   public static final RandomProvider provider;

   static {
      RandomProvider selected;
      Integer apiLevel = PlatformVersion.apiLevel;
      // older platforms get the pooled provider
      if (apiLevel != null && apiLevel.intValue() < 34) {
         selected = new PooledRandomProvider();
      } else {
         // a null apiLevel also lands here, as does any level of 34 or above
         selected = new PlatformRandomProvider();
      }

      provider = selected;
   }

   public RandomSource() {
   }

   public RandomSource(int i) {
   }
}
