/*
 * Application-modal, decorated settings stage around a Frame that does not follow connection
 * state.
 */
package norvivex.dc.window.settings;

import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.StageStyle;

import norvivex.dc.window.Frame;
import norvivex.dc.window.NorvivexWindow;

public class SettingsWindow extends NorvivexWindow {

    SettingsWindow(String title) {
        Frame frame = new Frame(false, true);
        Scene scene = new Scene(frame);
        setScene(scene);
        setTitle(title);

        // Style and modality must be set before the stage is first shown, so they are set here.
        initStyle(StageStyle.DECORATED);
        initModality(Modality.APPLICATION_MODAL);

        setMinWidth(820);
        setMinHeight(400);

        // Sizing the Frame before sizeToScene makes the window open at 900 by 600.
        getFrame().setPrefSize(900.0, 600.0);
        sizeToScene();

        setupIcons();
    }
}
