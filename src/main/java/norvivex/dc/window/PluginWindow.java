/*
 * Builds a titled stage around a Frame that shows connection progress and handles the push-to-talk
 * key.
 */
package norvivex.dc.window;

import javafx.scene.Scene;

public class PluginWindow extends NorvivexWindow {

    PluginWindow(String title) {
        Frame frame = new Frame(true, true);
        Scene scene = new Scene(frame);
        setScene(scene);
        setTitle(title);
        sizeToScene();
        setupIcons();
    }
}
