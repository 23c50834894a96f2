package Z3;

import java.util.Collections;
import java.util.List;

public final class m_2 {
   private m_2() {
   }

   public static List g() {
      return Collections.emptyList();
   }
}
