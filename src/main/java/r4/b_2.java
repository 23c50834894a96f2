package r4;

import java.util.Iterator;

/**
 * A sequence: its elements are reached through iterator().
 */
public interface b_2 {
   Iterator iterator();
}
