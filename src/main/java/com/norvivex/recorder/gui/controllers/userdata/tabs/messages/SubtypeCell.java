package com.norvivex.recorder.gui.controllers.userdata.tabs.messages;

import com.norvivex.recorder.data.MessageSubtype;

import javafx.scene.control.TableCell;

/**
 * Shows a message subtype by its label, the text the Subtype filter compares with.
 */
public class SubtypeCell<T> extends TableCell<T, MessageSubtype> {

    @Override
    protected void updateItem(MessageSubtype item, boolean empty) {
        super.updateItem(item, empty);
        setText(empty || item == null ? null : item.getLabel());
    }
}
