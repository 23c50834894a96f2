package Z3;

import java.util.ArrayList;
import java.util.List;

public final class j_2 {
   private j_2() {
   }

   /**
    * The first n bytes as a list; all of them when n is at least the length.
    */
   public static List A(byte[] array, int n) {
      if (n < 0) {
         throw new IllegalArgumentException("Requested element count " + n + " is less than zero.");
      }
      int count = Math.min(n, array.length);
      ArrayList list = new ArrayList(count);
      for (int i = 0; i < count; i++) {
         list.add(array[i]);
      }
      return list;
   }
}
