package norvivex.dc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import norvivex.Globals;
import norvivex.dc.GroupTreeItemComponent;
import norvivex.dc.UserTreeItemComponent;
import norvivex.dc.window.WindowController;
import norvivex.service.ConnectionSettings;
import norvivex.service.NorvivexService;
import stubs.Handset;
import stubs.VoiceServer;

class NorvivexDCTest {

    /**
     * The console logs in on its stored settings: the wrong password comes back with the server's
     * reason, the right one opens the main window with the server's channels and the users in them.
     */
    @Test
    void logsInAndShowsTheServersChannelsAndUsers() throws Exception {
        Properties config = new Properties();
        try (Reader in = new FileReader("stubs/voice-server.properties")) {
            config.load(in);
        }
        config.setProperty("port", "0");
        VoiceServer server = new VoiceServer(config);
        server.start();
        System.setProperty("javax.net.ssl.trustStore", "stubs/voice-trust.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        Path settings = Paths.get("Properties.json");
        byte[] kept = Files.exists(settings) ? Files.readAllBytes(settings) : null;
        String key = ConnectionSettings.class.getName();
        Files.write(settings, new JSONObject().put(key + "server", "127.0.0.1").put(key + "port", "" + server.getPort())
                .put(key + "username", "dispatcher").put(key + "password", "wrong").put(key + "autologin", "true").toString().getBytes());
        try {
            Runnable start = () -> new NorvivexDC().start(null);
            try {
                Platform.startup(start);
            } catch (IllegalStateException started) {
                Platform.runLater(start);
            }

            assertEquals("Wrong password", await(() -> {
                String reason = ((Label) lookup("login", "#loginError")).getText();
                return reason.isEmpty() ? null : reason;
            }));
            await(() -> {
                ((PasswordField) lookup("login", ".password-field")).setText("secret");
                lookup("login", ".button").getScene().getRoot().lookupAll(".button").stream()
                        .filter(node -> ((Button) node).isDefaultButton()).forEach(node -> ((Button) node).fire());
                return true;
            });
            assertEquals("Root[Dispatch[dispatcher], Field, Direct]", await(() -> tree(null)));

            // The tree follows the server: another client comes online in its channel.
            NorvivexService alice = await(() -> {
                NorvivexService service = new NorvivexService();
                service.connectToServer("127.0.0.1", server.getPort(), "alice", "alice");
                return service;
            });
            assertEquals("Root[Dispatch[dispatcher, alice], Field, Direct]", await(() -> tree("alice")));
            // ... and leaves it when it goes offline.
            alice.disconnect();
            await(() -> tree(null).contains("alice") ? null : true);

            // The server stops while the handset is online as alice and comes back without her:
            // the console reconnects to the new server's channels and users only.
            Properties handset = new Properties();
            try (Reader in = new FileReader("stubs/handset.properties")) {
                handset.load(in);
            }
            handset.setProperty("port", "" + server.getPort());
            new Handset(handset).start();
            await(() -> tree("alice"));
            server.stop();
            config.setProperty("port", "" + server.getPort());
            config.remove("user.alice");
            VoiceServer restarted = new VoiceServer(config);
            restarted.start();
            assertEquals("Root[Dispatch[dispatcher], Field, Direct]", await(() ->
                    Globals.SERVICE.getUserManager().getUserByName("alice") == null ? tree("dispatcher") : null));
            restarted.stop();
        } finally {
            server.stop();
            if (kept != null) {
                Files.write(settings, kept);
            } else {
                Files.delete(settings);
            }
        }
    }

    private static Node lookup(String windowId, String selector) {
        WindowController controller = Globals.WINDOWS_MANAGER.getWindowById(windowId);
        return controller.getWindow().getScene().lookup(selector);
    }

    /**
     * The main window's tree as text, once it holds the user.
     */
    private static String tree(String user) {
        String tree = describe(((TreeView<Node>) lookup("main", ".tree-view")).getRoot().getChildren().get(0));
        return user == null || tree.contains(user) ? tree : null;
    }

    private static String describe(TreeItem<Node> item) {
        Node row = item.getValue();
        String name = row instanceof GroupTreeItemComponent ? ((GroupTreeItemComponent) row).getChannel().getName() : ((UserTreeItemComponent) row).getUser().getName();
        return item.getChildren().isEmpty() ? name : name + item.getChildren().stream().map(NorvivexDCTest::describe).collect(Collectors.joining(", ", "[", "]"));
    }

    /**
     * Runs the probe on the FX thread until it gives a value; a probe that fails counts as no value.
     */
    private static <T> T await(Supplier<T> probe) throws Exception {
        for (int i = 0; i < 200; i++) {
            CompletableFuture<T> result = new CompletableFuture<>();
            Platform.runLater(() -> {
                try {
                    result.complete(probe.get());
                } catch (RuntimeException notYet) {
                    result.complete(null);
                }
            });
            T value = result.get(10, TimeUnit.SECONDS);
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("The console did not get there in 20 s");
    }
}
