package l4;

/**
 * Marker that the Companion constructors take; it carries nothing.
 */
public final class g_2 {
   private g_2() {
   }
}
