package k4;

/**
 * A function of three arguments.
 */
public interface q_2 {
   Object h(Object first, Object second, Object third);
}
