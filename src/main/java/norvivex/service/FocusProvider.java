package norvivex.service;

public interface FocusProvider {
    void setFocused();
}
