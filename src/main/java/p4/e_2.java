package p4;

public final class e_2 {
   private e_2() {
   }

   /**
    * Clamps value into [min, max]. An empty range (max < min) is refused.
    */
   public static int e(int value, int min, int max) {
      if (max < min) {
         throw new IllegalArgumentException("Cannot clamp to an empty range: max " + max + " is less than min " + min);
      }
      return value < min ? min : Math.min(value, max);
   }
}
