/*
 * Wraps a server list in a border pane and passes the server-chosen handler straight to that list,
 * so callers get the chosen Server from the list itself.
 */
package com.norvivex.recorder.gui;

import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.controllers.lists.ServerListController;

import java.util.function.Consumer;

import javafx.scene.layout.BorderPane;

class LoginView extends BorderPane {
    private final ServerListController serverListController = new ServerListController();

    public LoginView() {
        this.setCenter(serverListController);
    }

    public void setOnServerChosenHandler(Consumer<Server> onServerChosenHandler) {
        serverListController.setOnServerChosenHandler(onServerChosenHandler);
    }
}
