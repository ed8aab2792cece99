/*
 * Switches the application between the login window and one of two main windows. Choosing a server
 * calls onServerChange: one kind of server opens a record-list window directly. The other kind
 * runs a chain of asynchronous requests: its own servers, then a gate auth token, then the server
 * version. Each callback is moved to the JavaFX thread with Platform.runLater, and each step
 * starts the next only on success. A failure shows a notification and leaves the login window
 * open. Opening a main window closes the login stage and sets Globals.SERVER, and going back
 * reverses this.
 */
package com.norvivex.recorder.gui;

import com.gluonhq.impl.maps.ImageRetriever;
import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.gui.controllers.MainWindowController;
import com.norvivex.recorder.gui.controllers.eventsdata.TimelineMapPanelController;
import com.norvivex.recorder.gui.controllers.lists.UserListController;
import com.norvivex.recorder.gui.controllers.userdata.UserPanelController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.AudioPlayerRow;
import com.norvivex.recorder.kenwood_server.RecordPlayerRow;
import com.norvivex.recorder.kenwood_server.controller.RecordListController;
import com.norvivex.recorder.kenwood_server.network.RecordConnectionManager;
import com.norvivex.recorder.kenwood_server.network.RecordConnectionManagerImpl;
import com.norvivex.recorder.kenwood_server.service.RecordService;
import com.norvivex.recorder.kenwood_server.service.RecordServiceImp;
import com.norvivex.recorder.network.ConnectionManager;
import com.norvivex.recorder.network.ConnectionManagerImpl;
import com.norvivex.recorder.network.execution.NoAuthException;

import java.math.BigInteger;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

import norvivex.plugins.encryption.EncryptionPlugin;

/**
 * This class manages windows (views).
 */
public class WindowManager {
    private static final Logger LOGGER = Logger.getLogger(WindowManager.class.getName());

    /**
     * Login stage given to start. It is reused each time showLoginView runs, so start must be
     * called before anything else.
     */
    private Stage stage;
    /**
     * Replaced by a new MainStage each time a main window opens.
     */
    private MainStage mainStage;
    private MainWindowController mainWindowController;
    private RecordListController recordListController;

    public void start(Stage stage) {
        this.stage = stage;

        showLoginView();
    }

    private void showLoginView() {
        LOGGER.info("Showing login view.");

        LoginView loginView = new LoginView();
        loginView.setOnServerChosenHandler(this::onServerChange);

        stage.setTitle(Globals.APP_NAME);
        stage.getIcons().add(Globals.MAIN_ICON);
        stage.setScene(new Scene(loginView));
        stage.getScene().getStylesheets().add("style/color.css");
        stage.sizeToScene();
        // Closing the login window ends the whole process, not just the window.
        stage.setOnCloseRequest(event -> System.exit(0));
        stage.show();
    }

    private void onServerChange(Server server) {
        // Servers with this flag skip the gate login chain and open the record-list window at
        // once.
        if (server.isKenwood()) {
            showKenwoodMainWindow(server);
        } else {


            //For show maps
            String tileSource = server.getTileSource();
            if ("local".equals(tileSource)) {
                tileSource = "http://" + server.getGateHost() + "/osm/";
            }
            ImageRetriever.setHost(tileSource);

            // The encryption plugin is enabled before the connection manager is built.
            // getAuthToken enables it again before its own request.
            norvivex.Globals.SERVICE.getPluginManager().getPlugin(EncryptionPlugin.class)
                    .enable();

            ConnectionManager serverConnector = new ConnectionManagerImpl(server);

            // runLater queues the result handling onto the JavaFX application thread, so
            // notifications and window changes happen there.
            serverConnector.getOwnServers( (jsonString, exception) ->
                    Platform.runLater(() -> {
                // NoAuthException is tested before the general non-null case so a failed login
                // gets its own message.
                if (exception instanceof NoAuthException) {
                    // Login failed
                    LOGGER.severe(exception.getMessage());
                    String description = Globals.NOTIFICATION_BUNDLE.getString("error_no_auth");
                    Globals.NOTIFICATION_MANAGER.error(description);
                } else if (exception != null) {
                    LOGGER.severe(exception.getMessage());
                    Globals.NOTIFICATION_MANAGER.error( Globals.NOTIFICATION_BUNDLE.getString("unable_operation"), exception.getMessage());
                } else {

                    //Set server and user id
                    JSONObject jsonObject = new JSONObject(jsonString);
                    JSONArray dataServers = jsonObject.getJSONArray("servers");
                    // Uses the first entry whose port equals the chosen server's port, and the
                    // return below stops the loop there. For example, with entries on ports 8080
                    // and 9090 and a chosen port of 9090, the second entry is used. The
                    // no-permission error is reached only when no port matches.
                    for (int i = 0; i < dataServers.length(); i++) {
                        JSONObject dataServer = dataServers.getJSONObject(i);
                        if (dataServer.getInt("port") == server.getPort()) {
                            // Passwords are masked before this entry is logged.
                            LOGGER.warning("Data from TRec.server: " + maskPasswords(dataServer.toString()));
                            try {
                                server.setServerId(dataServer.getInt("id"));
                                JSONObject dataUser = dataServer.getJSONObject("user");
                                server.setUserId(dataUser.getInt("id"));
                                server.setPassword(dataUser.getString("password"));
                                getAuthToken(server);
                            } catch (Exception ex) {
                                LOGGER.severe("Unable to get serverId or userId: " + maskPasswords(jsonObject.toString()));
                                Globals.NOTIFICATION_MANAGER.error(
                                        Globals.NOTIFICATION_BUNDLE.getString("unable_get_ids"),
                                        dataServer.toString()
                                );
                            }
                            return;
                        }
                    }
                    LOGGER.severe("Not permission to server " + server.getPort()
                            + ". My profile: " + maskPasswords(jsonObject.toString()));
                    Globals.NOTIFICATION_MANAGER.error(
                            Globals.NOTIFICATION_BUNDLE.getString("not_access_to_server") + server.getPort());
                }


            }));
}
    }

    // Hides password values of a JSON text before it is logged
    private static String maskPasswords(String json) {
        // Replaces each "password" string value with "***", including values that hold escaped
        // quotes. For example, {"password":"a\"b"} becomes {"password":"***"}. Other keys are left
        // as they are.
        return json.replaceAll("\"password\"\\s*:\\s*\"(?:[^\"\\\\]|\\\\.)*\"", "\"password\":\"***\"");
    }

    //Get auth token on gate
    private void getAuthToken(Server server) {

        norvivex.Globals.SERVICE.getPluginManager().getPlugin(EncryptionPlugin.class)
               .enable();

        ConnectionManager serverConnector = new ConnectionManagerImpl(server);
        // Second step of the chain: on success the token is stored with a "Bearer " prefix. For
        // example, the token "abc" becomes "Bearer abc". The version check then starts.
        serverConnector.getGateAuthToken( (jsonString, exception) ->
                Platform.runLater(() -> {
                    if (exception instanceof NoAuthException) {
                        // Login failed
                        LOGGER.severe(exception.getMessage());

                        String description = Globals.NOTIFICATION_BUNDLE.getString("error_no_auth_on_gate");
                        Globals.NOTIFICATION_MANAGER.error(description);

                    } else if (exception != null) {
                        LOGGER.severe(exception.getMessage());
                        Globals.NOTIFICATION_MANAGER.error( Globals.NOTIFICATION_BUNDLE.getString("unable_operation"), exception.getMessage());

                    } else {
                        JSONObject jsonObject = new JSONObject(jsonString);

                        // Login is success
                        String gateAuthToken = "Bearer " + jsonObject.getString("token");
                        server.setGateAuthToken(gateAuthToken);
                        checkServerVersionAndShowMainWindow(server);
                    }
                }));

    }

    /**
     * Third step of the chain. This connector is passed to showMainWindow and becomes
     * Globals.CONNECTION_MANAGER.
     */
    private void checkServerVersionAndShowMainWindow(Server server) {
        ConnectionManager serverConnector = new ConnectionManagerImpl(server);

        serverConnector.getVersion( (jsonString, exception) ->
            Platform.runLater(() -> {
                if (exception instanceof NoAuthException) {
                    String description = Globals.NOTIFICATION_BUNDLE.getString("error_no_auth");
                    Globals.NOTIFICATION_MANAGER.error(description);
                } else if (exception != null) {
                    Globals.NOTIFICATION_MANAGER.error(exception);
                } else if (!serverVersionIsValid(jsonString)) {
                    String text = Globals.NOTIFICATION_BUNDLE.getString("server_version_invalid");
                    Globals.NOTIFICATION_MANAGER.error(text);
                } else {
                    showMainWindow(server, serverConnector);
                }
            }));

    }

    private boolean serverVersionIsValid(String jsonString) {
        // A null or empty response counts as an invalid version, so the main window is not opened.
        if (jsonString == null || jsonString.isEmpty()) return  false;

        JSONObject jsonObject = new JSONObject(jsonString);
        String serverVersion = jsonObject.getString("version");
        String minServerVersion = Globals.VALUES_BUNDLE.getString("min_server_version");
        if (serverVersion != null && !serverVersion.isEmpty()) {
            // Components are compared numerically where both are digits, so "1.10" sorts after "1.9".
            if (compareVersions(serverVersion, minServerVersion) >= 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    // Compares dot-separated versions component by component; missing components count as "0"
    private static int compareVersions(String a, String b) {
        // Non-numeric parts fall back to String.compareTo. For example, "2.0.1" against "2.0"
        // compares "1" with "0" and returns a positive value, and "1.2b" against "1.2a" is
        // positive by text order. BigInteger lets long digit runs compare without overflow.
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d+") && q.matches("\\d+")
                    ? new BigInteger(p).compareTo(new BigInteger(q))
                    : p.compareTo(q);
            if (c != 0) return c;
        }
        return 0;
    }


    private void showKenwoodMainWindow(Server server) {
        LOGGER.info("Showing main window view for Kenwood records.");

        // The server is published globally before the login stage closes and the record-list
        // window is built.
        Globals.SERVER = server;
        stage.close();

        mainStage = new MainStage();
        mainStage.getIcons().add(Globals.MAIN_ICON);

        RecordConnectionManager connectionManager = new RecordConnectionManagerImpl(server);
        RecordService recordService = new RecordServiceImp(server, connectionManager);
        AudioPlayerRow player = new RecordPlayerRow(recordService);

        // The callback given here takes the user back to the login view.
        recordListController = new RecordListController(recordService, player, () -> backToLoginView(mainStage));

        mainStage.setParent(recordListController.getView());
        mainStage.getScene().getStylesheets().addAll(
                "style/UserTab.css",
                "style/UserData.css");

        mainStage.show();
    }

    private void showMainWindow(Server server, ConnectionManager connectionManager) {
        LOGGER.info("Showing main window view.");

        // Server and connector are published globally for the rest of the application before the
        // login stage closes.
        Globals.SERVER = server;
        Globals.CONNECTION_MANAGER = connectionManager;
        stage.close();

        mainStage = new MainStage();
        mainStage.getIcons().add(Globals.MAIN_ICON);
        // The controller's callback and the user list's back button below both lead to
        // backToLoginView.
        mainWindowController = new MainWindowController(server, () -> backToLoginView(mainStage));
        mainStage.setParent(mainWindowController);

        UserListController userListController = mainWindowController.getUserListController();
        userListController.getBackButton().setOnAction(event -> backToLoginView(mainStage));
        // Choosing a user puts that user's panel in the centre of the main window.
        userListController.setOnUserChosenHandler(user -> showUserPanel(server, user));

        mainStage.show();
    }

    /**
     * Deferred with runLater: the main stage closes, the login view reopens on the original stage,
     * and Globals.SERVER is cleared.
     */
    private void backToLoginView(Stage mainStage) {
        LOGGER.config("Going back to server list.");
        Platform.runLater(() -> {
            mainStage.close();
            showLoginView();
            Globals.SERVER = null;
        });
    }

    /**
     * With a null user, no new panel is made, and the panel stored earlier on the main window
     * controller is shown again. The panel is read back through Globals.WINDOW_MANAGER.
     */
    public void showUserPanel(Server server, User user) {
        if (user != null) {
            LOGGER.info(String.format("Showing user panel for user %s.", user.getName()));
            UserPanelController userPanelController = new UserPanelController(server, user);
            Globals.WINDOW_MANAGER.getMainWindowController().setUserPanelController(userPanelController);
        }
        mainWindowController.getContent().setCenter(Globals.WINDOW_MANAGER.getMainWindowController().getUserPanelController());
    }

    public void showTimelineMapPanel(Server server) {
        LOGGER.info(String.format("Showing timeline panel"));

        // Reuses the timeline panel held by the main window controller instead of creating a new
        // one.
        TimelineMapPanelController timelineMapPanelController =
                Globals.WINDOW_MANAGER.getMainWindowController().getTimelineMapPanelController();
        mainWindowController.getContent().setCenter(timelineMapPanelController);

    }

    @NotNull
    private String buildUrlFromServer(Server server) {
        return String.format("https://%s:%d", server.getRecorderHost(), server.getRecorderPort());
    }

    /**
     * Null until a non-record-list main window has opened.
     */
    public MainWindowController getMainWindowController() {
        return mainWindowController;
    }

    /**
     * Null until the record-list window has opened.
     */
    public RecordListController getRecordListController() {
        return recordListController;
    }

    /**
     * Holds the most recently opened main window, or null before the first one.
     */
    public Stage getMainStage() {
        return mainStage;
    }
}
