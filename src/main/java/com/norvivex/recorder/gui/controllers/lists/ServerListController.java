/*
 * Shows the saved server list and lets the user connect to, add, edit or remove entries. The
 * layout comes from FXML with this instance as root and controller. initialize then inserts the
 * ListView above the button row and adds four buttons, which stay disabled while nothing is
 * selected. Connecting, by button or double-click, hands the selected Server to a caller-supplied
 * handler. Add and edit open an application-modal form window whose save button validates the
 * input and checks for duplicates through findIndexServer. It then writes the whole list through
 * writeServerToJSON and resets the view's items before closing. Remove updates the model's file
 * and the view directly.
 */
package com.norvivex.recorder.gui.controllers.lists;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.ButtonFactory;
import com.norvivex.recorder.gui.ServerForm.ServerFormController;
import com.norvivex.recorder.gui.controllers.lists.cells.ServerListCell;
import com.norvivex.recorder.models.ServerListModel;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ServerListController extends BorderPane implements Initializable {
    private static final String APP_NAME = Globals.STRINGS_BUNDLE.getString("app_name");
    private static final String LAYOUT_SERVER_LIST_FXML_PATH = "/layout/ServerList.fxml";
    private static final Logger LOGGER = Logger.getLogger(ServerListController.class.getName());
    /**
     * Index 0 places the list above any children the FXML already put in the bottom VBox.
     */
    private static final int LIST_VIEW_POSITION = 0;

    private ServerListModel serverListModel = new ServerListModel();
    private ListView<Server> serverListView = new ListView<>();
    @FXML
    private VBox serverListBottomVBox;
    @FXML
    private HBox serverListBottomButtonsHBox;
    /**
     * Stays null until setOnServerChosenHandler is called; connecting does nothing while it is
     * null.
     */
    private Consumer<Server> onServerChoosedHander;

    public ServerListController() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(LAYOUT_SERVER_LIST_FXML_PATH));

        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.severe("FXML error");
            throw new RuntimeException(exception);
        }
    }

    public void setOnServerChosenHandler(Consumer<Server> onServerChosenHandler) {
        this.onServerChoosedHander = onServerChosenHandler;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        //          create buttons
        Button addButton = new ButtonFactory().createFloatButton(Globals.STRINGS_BUNDLE.getString("button_add_server"), "addServerButton");
        Button removeButton = new ButtonFactory().createFloatButton(Globals.STRINGS_BUNDLE.getString("button_remove_server"), "addServerButton");
        Button editButton = new ButtonFactory().createFloatButton(Globals.STRINGS_BUNDLE.getString("button_edit_server"), "addServerButton");
        Button connectButton = new ButtonFactory().createFloatButton(Globals.STRINGS_BUNDLE.getString("button_connect_server"), "addServerButton");

        connectButton.setOnAction(e -> connectToSelectedServer());
        addButton.setOnAction(e -> addServer());
        editButton.setOnAction(e -> editSelectedServer());
        removeButton.setOnAction(e -> removeSelectedServer());

        VBox.setVgrow(serverListView, Priority.ALWAYS);

        serverListBottomVBox.getChildren().add(LIST_VIEW_POSITION, serverListView);
        serverListBottomButtonsHBox.getChildren().addAll(connectButton, addButton, editButton, removeButton);

        //          set up serverListView
        serverListView.setId(Globals.VALUES_BUNDLE.getString("id_server_list_view"));
        serverListView.setCellFactory(param -> new ServerListCell());
        // The observable wrapper raises no events for changes made straight to the underlying
        // list. The add and edit handlers therefore call setItems again after saving so the view
        // shows the new contents.
        serverListView.setItems(FXCollections.observableList(serverListModel.getServerList()));

        //          block and unblock buttons if a server is/isn't selected
        connectButton.setDisable(true);
        removeButton.setDisable(true);
        editButton.setDisable(true);

        // Runs on every selection change and re-enables the three buttons only while at least one
        // item is selected.
        serverListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Server>) c -> {
            boolean b = c.getList().size() == 0;

            connectButton.setDisable(b);
            removeButton.setDisable(b);
            editButton.setDisable(b);
        });

        serverListView.setOnMouseClicked(e -> {
            // A double-click anywhere in the list connects, but only if something is currently
            // selected.
            if (e.getClickCount() == 2) {
                connectToSelectedServer();
            }
        });
    }

    /**
     * Any Throwable from the handler is logged here instead of propagating out of the button or
     * mouse event.
     */
    private void connectToSelectedServer() {
        try {
            Server selectedItem = serverListView.getSelectionModel().getSelectedItem();
            if (null != onServerChoosedHander && null != selectedItem) {
                onServerChoosedHander.accept(selectedItem);
            }
        } catch (Throwable ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    private void editSelectedServer() {
        try {
//        Open the selected server's data in the form for editing
            final Server server = serverListView.getSelectionModel().getSelectedItem();
            ServerFormController serverFormController = new ServerFormController();
            serverFormController.setServer(server);

            Stage editServerStage = createServerEditStage(serverFormController);
            editServerStage.getIcons().add(Globals.MAIN_ICON);

//        Create button event
            serverFormController.getSaveButton().setOnMouseClicked((event) -> {
                // A null result means the form rejected the input. The window stays open so the
                // user can correct it.
                Server newServerValue = serverFormController.getServerOrShowError();
                if (null == newServerValue) {
                    return;
                }

                List<Server> serverList = serverListModel.getServerList();
                // Saving is rejected only when the edited value matches an entry at a different
                // index than the original. Keeping an entry's own identity at index 2 passes,
                // while matching the entry at index 5 is refused.
                if (-1 != serverListModel.findIndexServer(serverList, newServerValue)
                        && serverListModel.findIndexServer(serverList, server) != serverListModel.findIndexServer(serverList, newServerValue)) {
                    serverFormController.attentionLabelMessage(Globals.VALUES_BUNDLE.getString("attention_message_key_server_exist"));
                    return;
                }
//        remove old one
                serverListModel.removeFromFile(serverList, server);
                // The edited server is appended, so after saving it appears at the end of the list
                // instead of at its old position.
                serverList.add(newServerValue);
                // On a failed write the window stays open with an error message.
                if (!serverListModel.writeServerToJSON(serverList)) {
                    serverFormController.attentionLabelMessage(Globals.VALUES_BUNDLE.getString("attention_message_key_save_error"));
                    return;
                }

                serverListView.setItems(FXCollections.observableList(serverList));
                editServerStage.close();
            });

            editServerStage.show();
        } catch (Throwable ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Removal runs without confirmation and acts on the current selection. The button is only
     * enabled while an item is selected.
     */
    private void removeSelectedServer() {
        final Server server = serverListView.getSelectionModel().getSelectedItem();
        serverListModel.removeFromFile(serverListModel.getServerList(), server);
        serverListView.getItems().remove(server);
    }

    private void addServer() {
        try {
            ServerFormController serverFormController = new ServerFormController();
            Stage addServerStage = createServerEditStage(serverFormController);
            addServerStage.getIcons().add(Globals.MAIN_ICON);

//        Save button, checks if the server exists and adds new to file
            Button saveButton = serverFormController.getSaveButton();
            saveButton.setOnMouseClicked((event) -> {

                Server server = serverFormController.getServerOrShowError();
                if (null == server) {
                    return;
                }

//        go through server List and compare
                if (-1 == serverListModel.findIndexServer(serverListModel.getServerList(), server)) {
                    List<Server> readServerList = serverListModel.getServerList();
//        add the server at the end of the list
                    readServerList.add(server);
//        and write to file
                    if (serverListModel.writeServerToJSON(readServerList)) {
//        reload the list view from the server list
                        serverListView.setItems(FXCollections.observableList(serverListModel.getServerList()));
                        addServerStage.close();
                    } else {
                        serverFormController.attentionLabelMessage(Globals.VALUES_BUNDLE.getString("attention_message_key_save_error"));
                    }
                } else { //          The server already exists
                    serverFormController.attentionLabelMessage(Globals.VALUES_BUNDLE.getString("attention_message_key_server_exist"));
                }
            });

            addServerStage.show();
        } catch (Throwable ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Builds an unshown, non-resizable window for a server form. The caller attaches the save
     * behaviour and then calls show().
     */
    private Stage createServerEditStage(ServerFormController serverFormController) {

        Stage createServerStage = new Stage();
        createServerStage.getIcons().add(Globals.MAIN_ICON);
        createServerStage.setTitle(APP_NAME);
        createServerStage.setResizable(false);
        createServerStage.setScene(new Scene(serverFormController.getServerFormView()));
        createServerStage.getScene().getStylesheets().add("style/color.css");
        createServerStage.sizeToScene();
        // Modality must be set before the stage is first shown. APPLICATION_MODAL blocks input to
        // every other window of the application until the form closes.
        createServerStage.initModality(Modality.APPLICATION_MODAL);
        return createServerStage;
    }

}
