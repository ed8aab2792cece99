/*
 * Shows a call's missed flag in a table cell as the localized yes string or a dash, and leaves the
 * cell blank otherwise.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.individual_call;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.IndividualCall;

import java.util.Objects;

import javafx.scene.control.TableCell;

/**
 * <code>IndividualCallMissedCell</code> represents a missed cell for
 * the individual calls table.
 */
public class IndividualCallMissedCell extends TableCell<IndividualCall, Boolean> {

    @Override
    protected void updateItem(Boolean missed, boolean empty) {
        super.updateItem(missed, empty);
        // Cells are reused across rows, so an empty row or a null value must clear both the text
        // and the graphic.
        if (empty || Objects.isNull(missed)) {
            setText(null);
            setGraphic(null);
        } else {
            setText(missed ? Globals.STRINGS_BUNDLE.getString("yes") : "-");
        }
    }
}
