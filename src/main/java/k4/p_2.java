package k4;

/**
 * A function of two arguments.
 */
public interface p_2 {
   Object l(Object first, Object second);
}
