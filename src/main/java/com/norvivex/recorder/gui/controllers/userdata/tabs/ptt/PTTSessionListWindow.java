package com.norvivex.recorder.gui.controllers.userdata.tabs.ptt;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.PTTSession;
import com.norvivex.recorder.export.ExportHView;
import com.norvivex.recorder.export.ExportManager;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Window listing the PTT sessions of one group call, with CSV export.
 */
class PTTSessionListWindow extends Stage {

    private final PTTSessionListColumnFactory columnFactory = new PTTSessionListColumnFactory();
    private final ObservableList<PTTSession> sessions = FXCollections.observableArrayList();
    private final ExportManager exportManager = new ExportManager();

    public PTTSessionListWindow() {
        TableView<PTTSession> tableView = new TableView<>(sessions);
        tableView.setId("tableView");
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        VBox.setVgrow(tableView, Priority.ALWAYS);
        tableView.getColumns().addAll(columnFactory.createBeginDateColumn(), columnFactory.createEndDateColumn(),
                columnFactory.createUserIdColumn(), columnFactory.createUserNameColumn(),
                columnFactory.createUserAliasColumn());

        ExportHView exportView = exportManager.getExportHView();
        exportView.setExportAction(() -> {
            exportManager.createPTTSessionListExport(sessions);
            exportManager.show(this);
        });

        getIcons().add(Globals.MAIN_ICON);
        setScene(new Scene(new VBox(exportView, tableView), 700, 400));
        getScene().getStylesheets().addAll("style/color.css", "style/UserTab.css");
    }

    public void setData(List<PTTSession> pttSessions) {
        sessions.setAll(pttSessions);
    }
}
