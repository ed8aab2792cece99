package norvivex.plugins;

import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;
import javafx.stage.Window;

import norvivex.Globals;
import norvivex.dc.GroupItemFactory;
import norvivex.dc.GroupTreeItemFactory;
import norvivex.dc.MainView;
import norvivex.dc.UserItemFactory;
import norvivex.dc.UserTreeItemFactory;
import norvivex.dc.window.PluginWindowController;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.service.NorvivexService;
import stubs.Handset;
import stubs.VoiceServer;

/**
 * The console joined as its start joins it (the service with its plugins, the item factories and,
 * once connected, the main window), logged in as the dispatcher to the stand-in voice server, with
 * the stand-in handset logged in as alice and the stand-in PEI-TEL interface attached. Started
 * once per test JVM; its working directory is target/console (see the pom).
 */
final class Console {
    static final Path BASE = Paths.get(System.getProperty("basedir", ".")).toAbsolutePath();
    static Path ps12usb;
    static Handset handset;

    static synchronized void start() throws Exception {
        if (handset != null) {
            return;
        }
        System.setProperty("javax.net.ssl.trustStore", BASE.resolve("stubs/voice-trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("jinput.plugins", "stubs.UsbControllers");
        ps12usb = Files.createTempDirectory("ps12usb");
        Files.writeString(ps12usb.resolve("device"), "0x2B2E 0x120");
        Files.writeString(ps12usb.resolve("input"), "255");
        System.setProperty("ps12usb.dir", ps12usb.toString());

        Properties serverProps = load("stubs/voice-server.properties");
        serverProps.setProperty("port", "0");
        serverProps.setProperty("keystore", BASE.resolve("stubs/voice-server.p12").toString());
        VoiceServer server = new VoiceServer(serverProps);
        server.start();

        CountDownLatch started = new CountDownLatch(1);
        Platform.startup(started::countDown);
        started.await();
        fx(() -> {
            Globals.SERVICE = new NorvivexService();
            GroupTreeItemFactory.initFactory();
            UserTreeItemFactory.initFactory();
            GroupItemFactory.initFactory();
            UserItemFactory.initFactory();
            Globals.SERVICE.registerObserver(new NorvivexService.ConnectionObserver() {
                @Override
                public void onConnectionStateChanged(int state) {
                    if (state == NorvivexService.CONNECTION_STATE_CONNECTED) {
                        new MainView();
                    }
                }

                @Override
                public void onError(int type, String reason) {
                }
            });
            Globals.SERVICE.connectToServer("127.0.0.1", server.getPort(), "dispatcher", "secret");
            return null;
        });
        await(() -> Globals.SERVICE.isConnected());

        Properties handsetProps = load("stubs/handset.properties");
        handsetProps.setProperty("port", String.valueOf(server.getPort()));
        handsetProps.setProperty("trust.store", BASE.resolve("stubs/voice-trust.p12").toString());
        handsetProps.setProperty("voice.file", BASE.resolve("stubs/handset-voice.txt").toString());
        handset = new Handset(handsetProps);
        handset.start();
        await(() -> user("alice").getChannel() != null);
    }

    static <T> T fx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get();
    }

    /** Polls the condition on the FX thread for up to 40 s. */
    static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (fx(condition::getAsBoolean)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("condition not met in time");
    }

    static <T> T plugin(Class<T> clazz) {
        return Globals.SERVICE.getPluginManager().getPlugin(clazz);
    }

    static User user(String name) {
        return Globals.SERVICE.getUserManager().getUserByName(name);
    }

    static Channel channel(int id) {
        return Globals.SERVICE.getChannalManager().getChannel(id);
    }

    /** Shows the plugin's view in a plugin window, as the main window's toggle for it does. */
    static Node open(Plugin plugin) throws Exception {
        return fx(() -> {
            PluginWindowController controller = PluginWindowController.build(plugin.getClass().getName(), String.valueOf(plugin.getName()));
            controller.getWindow().setContent(plugin.getView());
            Globals.WINDOWS_MANAGER.show(controller);
            plugin.getView().applyCss();
            return plugin.getView();
        });
    }

    /** The item of the users' context menu with this label, updated for the user. */
    static MenuItem userAction(User user, String label) {
        UserTreeItemFactory.updateContextMenu(user);
        return UserTreeItemFactory.getContextMenu().getItems().stream()
                .filter(item -> label.equals(item.getText())).findFirst().orElseThrow();
    }

    static MenuItem groupAction(Channel channel, String label) {
        GroupTreeItemFactory.updateContextMenu(channel);
        return GroupTreeItemFactory.getContextMenu().getItems().stream()
                .filter(item -> label.equals(item.getText())).findFirst().orElseThrow();
    }

    /** Fires the button with this text below the node. */
    static void click(Node node, String text) {
        button(node, text).fire();
    }

    private static ButtonBase button(Node node, String text) {
        if (node instanceof ButtonBase && text.equals(((ButtonBase) node).getText())) {
            return (ButtonBase) node;
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                ButtonBase button = button(child, text);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    static Window window(String title) {
        return Window.getWindows().stream()
                .filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()))
                .findFirst().orElse(null);
    }

    /** The values of every tree below the node. */
    static List<Object> treeValues(Node node) {
        List<Object> values = new ArrayList<>();
        for (Node tree : node.lookupAll(".tree-view")) {
            collect(((TreeView<?>) tree).getRoot(), values);
        }
        return values;
    }

    static List<Object> windowTreeValues() {
        List<Object> values = new ArrayList<>();
        Window.getWindows().forEach(window -> values.addAll(treeValues(window.getScene().getRoot())));
        return values;
    }

    private static void collect(TreeItem<?> item, List<Object> values) {
        if (item != null) {
            values.add(item.getValue());
            item.getChildren().forEach(child -> collect(child, values));
        }
    }

    private static Properties load(String file) throws Exception {
        Properties props = new Properties();
        try (Reader in = new FileReader(BASE.resolve(file).toFile())) {
            props.load(in);
        }
        return props;
    }
}
