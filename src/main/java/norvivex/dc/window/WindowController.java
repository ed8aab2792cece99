/*
 * Base for window controllers: it ties a window to an id, restores and saves its frame state
 * around showing, and notifies close listeners when the window closes.
 */
package norvivex.dc.window;

import java.util.ArrayList;
import java.util.List;

import norvivex.Globals;
import norvivex.dc.FrameState;

public abstract class WindowController {

    private final List<CloseListener> closeListeners = new ArrayList<>();
    private FrameState frameState;

    public abstract String getId();

    public abstract NorvivexWindow getWindow();

    public void addCloseListener(CloseListener closeListener) {
        closeListeners.add(closeListener);
    }

    public void beforeShow() {

    }

    /**
     * The FrameState is created only once the window is shown, so frameState stays null for a
     * controller that was never shown.
     */
    public void afterShow() {
        frameState = new FrameState(getWindow(), getId());
        frameState.restore(getWindow().isResizable());
        frameState.start();
    }

    /**
     * Listeners are notified last, after the window's state is saved and its Frame is released.
     */
    public void beforeClose() {
        if (frameState != null) {
            frameState.save();
            frameState.stop();
        }
        if (getWindow().getFrame() != null) {
            getWindow().getFrame().onParentWindowClose();
        }
        getWindow().setContent(null);
        closeListeners.forEach(closeListener -> closeListener.onClose(this));
    }

    public void close() {
        Globals.WINDOWS_MANAGER.closeWindow(this);
    }
}
