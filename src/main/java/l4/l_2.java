package l4;

/**
 * Null checks that name what was null.
 */
public final class l_2 {
   private l_2() {
   }

   // For values returned by a call: the expression is the call that gave null.
   public static void d(Object value, String expression) {
      if (value == null) {
         throw new NullPointerException(expression + " must not be null");
      }
   }

   public static void e(Object value, String parameterName) {
      if (value == null) {
         throw new NullPointerException("Parameter " + parameterName + " must not be null");
      }
   }
}
