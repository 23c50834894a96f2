package Z3;

import java.util.Collections;
import java.util.List;

public final class l_2 {
   private l_2() {
   }

   public static List b(Object element) {
      return Collections.singletonList(element);
   }
}
