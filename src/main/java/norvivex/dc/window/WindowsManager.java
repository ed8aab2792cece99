/*
 * Tracks open window controllers, runs each controller's hooks around showing and closing its
 * stage, and looks controllers up by id.
 */
package norvivex.dc.window;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.stage.WindowEvent;

public class WindowsManager {

    private List<WindowController> controllers = new ArrayList<>();

    /**
     * A controller already in the list is ignored, so showing it twice neither adds it again nor
     * wraps its close handler again.
     */
    public void show(WindowController controller) {
        if (controllers.contains(controller)) {
            return;
        }
        controllers.add(controller);

        NorvivexWindow window = controller.getWindow();

        final EventHandler<WindowEvent> closeHandler = window.getOnCloseRequest();
        // Runs any existing handler, then consumes the request so the stage does not close on its
        // own; closeWindow then runs beforeClose and closes it.
        window.setOnCloseRequest(event -> {
            if(closeHandler != null){
                closeHandler.handle(event);
            }
            event.consume();
            closeWindow(controller);
        });

        controller.beforeShow();
        window.show();
        controller.afterShow();

        window.toFront();
        window.setIconified(false);
    }

    public void closeWindow(WindowController controller) {
        controller.beforeClose();
        controllers.remove(controller);
        controller.getWindow().close();
    }

    public void closeWindowsById(String id) {
        // Iterates over a copy because closeWindow removes entries from controllers during the
        // loop.
        new ArrayList<>(controllers).stream()
                .filter(controller -> controller.getId().equals(id))
                .forEach(this::closeWindow);
    }

    public void closeWindowsByIdPrefix(String prefix) {
        new ArrayList<>(controllers).stream()
                .filter(controller -> controller.getId().startsWith(prefix))
                .forEach(this::closeWindow);
    }

    /**
     * Returns the first controller with this id, or null.
     */
    public WindowController getWindowById(String id) {
        for (WindowController controller : controllers) {
            if (controller.getId().equals(id)) {
                return controller;
            }
        }
        return null;
    }
}
