package r4;

public abstract class f_2 {
}
