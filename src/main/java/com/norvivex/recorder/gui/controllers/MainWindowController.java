/*
 * Serves as the root of the main window. It loads its layout from FXML with itself as both root
 * and controller, then places the user list on the left and the user panel in the center of the
 * injected content pane. It owns the list, user panel and timeline map panel controllers and hands
 * them out through getters. Through block and unblock it shows and removes one BlockLayer overlay
 * at a time, tracked in a single field.
 */
package com.norvivex.recorder.gui.controllers;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.commons.BlockLayer;
import com.norvivex.recorder.gui.controllers.eventsdata.TimelineMapPanelController;
import com.norvivex.recorder.gui.controllers.lists.UserListController;
import com.norvivex.recorder.gui.controllers.userdata.UserPanelController;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

public class MainWindowController extends StackPane implements Initializable
{
    private static final String LAYOUT_RECORDER_FXML_PATH = "/layout/Main.fxml";
    private static final Logger LOGGER = Logger.getLogger(MainWindowController.class.getName());

    @FXML
    private BorderPane contentPane;

    private final UserListController userListController;
    private final TimelineMapPanelController timelineMapPanelController;

    private UserPanelController userPanelController;

    private BlockLayer blockLayer;

    public MainWindowController(Server server, Runnable closeRequestHandler)
    {
        // Acting as both root and controller lets load inject contentPane, which the rest of the
        // constructor depends on.
        FXMLLoader fxmlLoader = new FXMLLoader(MainWindowController.class.getResource(LAYOUT_RECORDER_FXML_PATH));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try
        {
            fxmlLoader.load();
        }
        catch (IOException exception)
        {
            LOGGER.info(Globals.STRINGS_BUNDLE.getString("logger_message_cannot_find_fxml"));
            // A layout that cannot be loaded is logged and then rethrown unchecked, so
            // construction fails rather than going on with a null contentPane.
            throw new RuntimeException(exception);
        }

        userListController = new UserListController(server, closeRequestHandler);
        userPanelController = new UserPanelController();
        // The timeline map panel is created and given an id, but it is not placed in contentPane
        // here.
        timelineMapPanelController = new TimelineMapPanelController(server);

        userListController.setId(Globals.VALUES_BUNDLE.getString("id_user_list"));
        userPanelController.setId(Globals.VALUES_BUNDLE.getString("id_user_data"));
        timelineMapPanelController.getTimelinePanelController().setId(Globals.VALUES_BUNDLE.getString("id_timeline_data"));

        contentPane.setLeft(userListController);
        contentPane.setCenter(userPanelController);
    }
    public static Logger getLOGGER()
    {
        return LOGGER;
    }

    public BlockLayer block(String text)
    {
        return block(text, null);
    }

    /**
     * Shows a block layer over the window. Returns null if one is already shown.
     */
    public BlockLayer block(String text, Runnable onCancel)
    {
        if (blockLayer != null) return null;
        // A given cancel action is wrapped so that the overlay is removed first and the caller's
        // action runs afterwards. Without one, the overlay has no Cancel button.
        blockLayer = new BlockLayer(text, onCancel == null ? null : () -> {
            unblock();
            onCancel.run();
        });
        // The overlay is attached later on the FX thread. The null check skips attaching if
        // unblock has already cleared the field, so calling block and then unblock at once leaves
        // nothing on screen.
        Platform.runLater(() -> {
            if (blockLayer != null) {
                getChildren().add(blockLayer);
                setDisabled(false);
            }
        });
        return blockLayer;
    }

    public void unblock()
    {
        // Returns at once when no overlay is shown, so repeated calls do nothing. Once the field
        // is cleared, block can create a new overlay.
        if (blockLayer == null) return;
        getChildren().remove(blockLayer);
        blockLayer = null;
        setDisabled(false);
    }

    public UserListController getUserListController()
    {
        return userListController;
    }

    public UserPanelController getUserPanelController()
    {
        return userPanelController;
    }

    public void setUserPanelController(UserPanelController userPanelController)
    {
        this.userPanelController = userPanelController;
    }

    public TimelineMapPanelController getTimelineMapPanelController()
    {
        return timelineMapPanelController;
    }

    public BorderPane getContent()
    {
        return contentPane;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) { }
}
