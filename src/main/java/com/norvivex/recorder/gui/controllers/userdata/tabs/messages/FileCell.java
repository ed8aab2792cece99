/*
 * Shows a message's attachment file name in a table cell, adding a localized "deleted" label in
 * parentheses when the file is marked deleted; a message without a file shows empty text.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.messages;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Message;

import javafx.scene.control.TableCell;

public class FileCell<T> extends TableCell<T, Message> {

    @Override
    protected void updateItem(Message item, boolean empty) {
        super.updateItem(item, empty);
        // Cells are reused across rows, so an empty slot must clear any leftover text and graphic.
        if (empty || item == null) {
            setText(null);
            setGraphic(null);

        } else {
            String text = "";

            if (item.getFileName() != null) {
                String deletedString = item.isFileDeleted()?String.format(" (%s)", Globals.STRINGS_BUNDLE.getString("deleted")):"";
                text = String.format("%s%s", item.getFileName(), deletedString);
            }

            setText(text);
        }
    }
}
