package Z3;

import k4.l_2;

public final class u_2 {
   private u_2() {
   }

   /**
    * Joins the elements, each through transform. Each set bit of mask replaces that argument with
    * its default: 1 separator ", ", 2 prefix "", 4 postfix "", 8 limit -1 (all), 16 truncated
    * "...", 32 no transform. With a limit of 0 or more, elements past it are replaced by truncated.
    */
   public static String u(Iterable elements, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, l_2 transform, int mask, Object marker) {
      if ((mask & 1) != 0) separator = ", ";
      if ((mask & 2) != 0) prefix = "";
      if ((mask & 4) != 0) postfix = "";
      if ((mask & 8) != 0) limit = -1;
      if ((mask & 16) != 0) truncated = "...";
      if ((mask & 32) != 0) transform = null;

      StringBuilder out = new StringBuilder(prefix);
      int count = 0;
      for (Object element : elements) {
         if (count > 0) out.append(separator);
         if (limit >= 0 && count == limit) {
            out.append(truncated);
            break;
         }
         out.append(transform != null ? transform.k(element) : element);
         count++;
      }
      return out.append(postfix).toString();
   }
}
