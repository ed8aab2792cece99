package com.norvivex.recorder.gui.controllers.lists.cells;

import com.norvivex.recorder.data.Server;

import javafx.scene.control.ListCell;

/**
 * Shows a saved server as "host:port".
 */
public class ServerListCell extends ListCell<Server> {
    @Override
    protected void updateItem(Server server, boolean empty) {
        super.updateItem(server, empty);
        setText(empty || server == null ? "" : String.format("%s:%d", server.getHost(), server.getPort()));
    }
}
