package com.norvivex.recorder.gui;

import static com.norvivex.recorder.StandIn.onFx;
import static com.norvivex.recorder.StandIn.waitUntil;
import com.norvivex.recorder.StandIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.gui.ServerForm.ServerFormView;
import com.norvivex.recorder.gui.controllers.lists.ServerListController;
import com.norvivex.recorder.gui.controllers.lists.UserListController;
import com.norvivex.recorder.models.ServerListModel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import norvivex.service.NorvivexService;
import stubs.RecorderServer;

/**
 * The server list and the user list of a connected server, as the recorder's start shows them.
 */
class RecorderStartTest {
    private static RecorderServer recorderServer;
    private static int port;

    @BeforeAll
    static void startStandIn() throws Exception {
        recorderServer = StandIn.recorderServer();
        port = recorderServer.start(0);
        StandIn.startFx();
        // The forms closed here are the only windows; the toolkit must outlive them.
        Platform.setImplicitExit(false);
    }

    @AfterAll
    static void stopStandIn() {
        recorderServer.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    void userListOfTheStandInWithSearchAndStates() throws Exception {
        Server server = StandIn.signedIn(port);
        Globals.SERVER = server;

        UserListController userList = onFx(() -> {
            norvivex.Globals.SERVICE = new NorvivexService();
            return new UserListController(server, () -> { });
        });
        ListView<User> users = (ListView<User>) userList.lookup("#userListView");
        Callable<List<String>> names = () -> users.getItems().stream().map(User::getName).collect(Collectors.toList());
        waitUntil(() -> users.getItems().size() == 3, "the stand-in's users, SuperUser and recorder hidden");
        assertEquals(List.of("Anna", "Boris", "Carla"), onFx(names));
        onFx(() -> {
            ((TextField) userList.lookup("#searchField")).setText("Bo");
            return null;
        });
        assertEquals(List.of("Boris"), onFx(names));
        onFx(() -> {
            ((TextField) userList.lookup("#searchField")).setText("9");
            return null;
        });
        assertEquals(List.of("Carla"), onFx(names), "searched by id");
        waitUntil(() -> "WITH AUDIO".equals(((Label) userList.lookup("#callLabel")).getText())
                && "ON".equals(((Label) userList.lookup("#maptoolValue")).getText()), "recorder and map tool states");
        assertEquals("Port: 64738", onFx(() -> ((Label) userList.lookup("#portLabel")).getText()));
    }

    @Test
    void serverAddedInTheFormIsSavedAndReadBack() throws Exception {
        Path file = Paths.get(Globals.VALUES_BUNDLE.getString("path_servers_json"));
        byte[] original = Files.readAllBytes(file);
        try {
            ServerListController serverList = onFx(ServerListController::new);
            ListView<?> servers = (ListView<?>) serverList.lookup("#" + Globals.VALUES_BUNDLE.getString("id_server_list_view"));
            BiFunction<String, String, Callable<ServerFormView>> saveForm = (button, port) -> () -> {
                serverList.lookupAll("#addServerButton").stream().map(node -> (Button) node)
                        .filter(found -> found.getText().equals(Globals.STRINGS_BUNDLE.getString(button)))
                        .findFirst().get().fire();
                ServerFormView form = (ServerFormView) Window.getWindows().stream()
                        .filter(window -> window instanceof Stage && window.isShowing() && ((Stage) window).getScene().getRoot() instanceof ServerFormView)
                        .findFirst().get().getScene().getRoot();
                form.getTextFieldRecorderServer().setText("127.0.0.1");
                form.getTextFieldRecorderPort().setText(port);
                form.getKeyTextFieldServer().setText("other-key");
                form.setSelectedTileSource("local");
                form.getSaveButton().getOnMouseClicked().handle(null);
                return form;
            };
            Callable<ServerFormView> addForm = saveForm.apply("button_add_server", "12345");
            ServerFormView form = onFx(addForm);
            assertFalse(onFx(() -> form.getScene().getWindow().isShowing()), "the form closes once saved");
            Server saved = new ServerListModel().getServerList().get(1);
            assertEquals(List.of("127.0.0.1", 12345, "other-key", "local", false), List.of(saved.getHost(),
                    saved.getPort(), saved.getKey(), saved.getTileSource(), saved.isKenwood()));
            assertEquals(2, onFx(() -> servers.getItems().size()));

            ServerFormView again = onFx(addForm);
            assertTrue(onFx(() -> again.getScene().getWindow().isShowing() && again.getAttentionLabel().isVisible()),
                    "the same host and port again is refused");
            assertEquals(2, new ServerListModel().getServerList().size());
            onFx(() -> {
                again.getScene().getWindow().hide();
                servers.getSelectionModel().select(1);
                return null;
            });

            ServerFormView edited = onFx(saveForm.apply("button_edit_server", "64738"));
            assertTrue(onFx(() -> edited.getScene().getWindow().isShowing() && edited.getAttentionLabel().isVisible()),
                    "an edit onto another server's host and port is refused");
            assertEquals(12345, new ServerListModel().getServerList().get(1).getPort());
            onFx(() -> {
                edited.getScene().getWindow().hide();
                return null;
            });
        } finally {
            Files.write(file, original);
        }
    }
}
