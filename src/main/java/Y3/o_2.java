package Y3;

/**
 * The unit value: what a callback returns when it has nothing to give back.
 */
public final class o_2 {
   public static final o_2 a = new o_2();

   private o_2() {
   }
}
