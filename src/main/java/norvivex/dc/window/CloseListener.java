package norvivex.dc.window;

public interface CloseListener {

    void onClose(WindowController controller);
}
