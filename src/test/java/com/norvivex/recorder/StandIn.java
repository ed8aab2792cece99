package com.norvivex.recorder;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.network.ConnectionManagerImpl;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import org.json.JSONObject;
import stubs.RecorderServer;

/**
 * What the recorder tests share: the stand-in recorder server, trusted by this JVM, a server
 * entry pointing at it, and the JavaFX thread.
 */
public final class StandIn {
    private StandIn() {
    }

    /** The stand-in on the shipped data, not started yet. */
    public static RecorderServer recorderServer() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", "stubs/recorder-data/recorder.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "recorder");
        return new RecorderServer(Paths.get("stubs/recorder-data"));
    }

    /** The stand-in's dispatcher server, whose recorder and gate listen on the port. */
    public static Server server(int port, String key) {
        Server server = new Server();
        server.setHost("127.0.0.1");
        server.setPort(64738);
        server.setKey(key);
        server.setRecorderPort(port);
        server.setGatePort(String.valueOf(port));
        return server;
    }

    /** The same entry for server 1, signed in at the gate as user 2 with the token it hands out. */
    public static Server signedIn(int port) throws Exception {
        Server server = server(port, "demo-key");
        server.setServerId(1);
        server.setUserId(2);
        server.setPassword("rec-pass");
        CompletableFuture<String> token = new CompletableFuture<>();
        new ConnectionManagerImpl(server).getGateAuthToken((value, exception) -> token.complete(value));
        server.setGateAuthToken("Bearer " + new JSONObject(token.get(10, TimeUnit.SECONDS)).getString("token"));
        return server;
    }

    public static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test started the toolkit
        }
    }

    /** Shows the view in a window of its own, as the tabs lay out in the program. */
    public static Stage show(Parent root) {
        Stage stage = new Stage();
        stage.setScene(new Scene(root, 1000, 700));
        stage.show();
        return stage;
    }

    public static <T> T onFx(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    public static void waitUntil(BooleanSupplier condition, String what) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!onFx(condition::getAsBoolean)) {
            assertTrue(System.currentTimeMillis() < end, what);
            Thread.sleep(50);
        }
    }
}
