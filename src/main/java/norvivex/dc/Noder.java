package norvivex.dc;

public interface Noder {
}
