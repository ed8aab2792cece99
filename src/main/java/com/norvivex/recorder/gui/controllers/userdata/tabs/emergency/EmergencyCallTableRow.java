/*
 * Gives each emergency call row a double-click handler that opens the row's call in a new
 * application-modal window showing an EmergencyCallForm built from the row's item.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.emergency;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.EmergencyCall;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.Scene;
import javafx.scene.control.TableRow;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * TableRow for EmergencyCallTableView.
 */
class EmergencyCallTableRow extends TableRow<EmergencyCall> {
    private static final Logger LOGGER = Logger.getLogger(EmergencyCallTableRow.class.getName());

    /**
     * Constructs EmergencyCallTableRow.
     */
    public EmergencyCallTableRow() {
        setOnMouseClicked(event -> {
            // Only a click count of exactly two opens the window; single clicks pass through for
            // selection, and a third click in the same sequence opens nothing.
            if (event.getClickCount() != 2) {
                return;
            }

            Stage emergencyCallStage = new Stage();
            emergencyCallStage.getIcons().add(Globals.MAIN_ICON);
            // Application-modal blocks input to every other window of the application until this
            // one closes.
            emergencyCallStage.initModality(Modality.APPLICATION_MODAL);

            // If building the form throws, the stage is dropped without being shown and the user
            // gets a warning naming the cause.
            try {
                emergencyCallStage.setScene(new Scene(new EmergencyCallForm(getItem())));
                emergencyCallStage.getScene().getStylesheets().add("style/color.css");
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Could not open the emergency call details.", e);
                Globals.NOTIFICATION_MANAGER.warning("Could not open the emergency call details", e.getMessage(), e);
                return;
            }
            emergencyCallStage.setTitle(String.format("Emergency call with ID %d", getItem().getId()));
            emergencyCallStage.show();
        });
    }
}
