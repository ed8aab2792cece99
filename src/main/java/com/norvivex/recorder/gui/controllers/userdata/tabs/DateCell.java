package com.norvivex.recorder.gui.controllers.userdata.tabs;

import com.norvivex.recorder.utils.UserDataUtils;

import java.util.Date;

import javafx.scene.control.TableCell;

/**
 * Shows a date as the filters see it (UserDataUtils.stringFromDate), while the column keeps the Date
 * for sorting.
 */
public class DateCell<T> extends TableCell<T, Date> {

    @Override
    protected void updateItem(Date item, boolean empty) {
        super.updateItem(item, empty);
        setText(empty ? null : UserDataUtils.stringFromDate(item));
    }
}
