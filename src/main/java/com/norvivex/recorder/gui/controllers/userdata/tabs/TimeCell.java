package com.norvivex.recorder.gui.controllers.userdata.tabs;

import com.norvivex.recorder.utils.UserDataUtils;

import javafx.scene.control.TableCell;

/**
 * Shows a length in milliseconds as "HH:mm:ss", the text the Length filters compare with.
 */
public class TimeCell<T> extends TableCell<T, Long> {

    @Override
    protected void updateItem(Long item, boolean empty) {
        super.updateItem(item, empty);
        setText(empty || item == null ? null : UserDataUtils.stringFromSeconds(item));
    }
}
