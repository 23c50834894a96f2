package r4;

public abstract class d_2 {
}
