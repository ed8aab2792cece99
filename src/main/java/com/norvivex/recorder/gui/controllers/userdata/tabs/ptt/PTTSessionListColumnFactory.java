/*
 * Builds five columns for a PTT session table: begin and end as Dates drawn by DateCell, the user
 * id as an Integer, and the user name and alias as text. Each column reads its value by reflection
 * from the PTTSession property named in its PropertyValueFactory. Headers are fixed English
 * strings.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.ptt;

import com.norvivex.recorder.data.PTTSession;
import com.norvivex.recorder.gui.controllers.userdata.tabs.DateCell;

import java.util.Date;

import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

public class PTTSessionListColumnFactory {

    public TableColumn<PTTSession, Date> createBeginDateColumn() {
        TableColumn<PTTSession, Date> tableColumn = new TableColumn<>("Begin");
        // "beginDate" must match a getBeginDate() or beginDateProperty() member on PTTSession, or
        // the cell stays empty.
        tableColumn.setCellValueFactory(new PropertyValueFactory<>("beginDate"));
        // A new DateCell is returned on each call, since the table owns and reuses its cells.
        tableColumn.setCellFactory((param) -> new DateCell<>());

        return tableColumn;
    }

    public TableColumn<PTTSession, Date> createEndDateColumn() {
        TableColumn<PTTSession, Date> tableColumn = new TableColumn<>("End");
        tableColumn.setCellValueFactory(new PropertyValueFactory<>("endDate"));
        tableColumn.setCellFactory((param) -> new DateCell<>());

        return tableColumn;
    }

    public TableColumn<PTTSession, Integer> createUserIdColumn() {
        TableColumn<PTTSession, Integer> tableColumn = new TableColumn<>("User id");
        // An int getter is boxed to the Integer the column declares.
        tableColumn.setCellValueFactory(new PropertyValueFactory<>("userId"));

        return tableColumn;
    }

    public TableColumn<PTTSession, String> createUserNameColumn() {
        TableColumn<PTTSession, String> tableColumn = new TableColumn<>("User name");
        tableColumn.setCellValueFactory(new PropertyValueFactory<>("userName"));

        return tableColumn;
    }

    public TableColumn<PTTSession, String> createUserAliasColumn() {
        TableColumn<PTTSession, String> tableColumn = new TableColumn<>("User alias");
        tableColumn.setCellValueFactory(new PropertyValueFactory<>("userAlias"));

        return tableColumn;
    }
}
