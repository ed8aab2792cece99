package norvivex.dc.common;

@FunctionalInterface
public interface Callback {
    void call();
}
