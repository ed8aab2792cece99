package norvivex.model;

public interface OnUserChangeListener {
    void onUserChanged(User user);
}
