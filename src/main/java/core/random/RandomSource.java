/*
 * Holds the RandomProvider chosen once, when the class is first initialized: a
 * PooledRandomProvider below API 34 and a PlatformRandomProvider from API 34 on. Instances of
 * RandomSource keep no state.
 */
package core.random;

import android.os.Build;

import platform.PlatformRandomProvider;

public abstract class RandomSource {
   public static final RandomProvider provider;

   static {
      RandomProvider selected;
      Integer apiLevel = Build.VERSION.SDK_INT;
      // older platforms get the pooled provider
      if (apiLevel != null && apiLevel.intValue() < 34) {
         selected = new PooledRandomProvider();
      } else {
         selected = new PlatformRandomProvider();
      }

      provider = selected;
   }

   public RandomSource() {
   }

   public RandomSource(int i) {
   }
}
