package norvivex.plugins.video_call;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.FileReader;
import java.io.Reader;
import java.net.InetAddress;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.UserActionView;
import norvivex.plugins.video_call.view.VideoCallUserActionView;
import norvivex.service.NorvivexService;
import stubs.VideoSender;
import stubs.VoiceServer;

/**
 * A console logged in to the stand-in voice server rings the stand-in video peer twice through its
 * user action; the peer rings, answers and streams H.264 over the voice tunnel. The console's stop
 * button ends the first call, the peer ends the second after 5 s. Needs a display (xvfb-run).
 */
class VideoCallTest {

    @Test
    void callIsRungAnsweredShownAndStoppedByEitherSide() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "needs a display: run under xvfb-run");
        Properties props = new Properties();
        try (Reader in = new FileReader("stubs/voice-server.properties")) {
            props.load(in);
        }
        props.setProperty("port", "0");
        VoiceServer server = new VoiceServer(props);
        server.start();
        System.setProperty("javax.net.ssl.trustStore", "stubs/voice-trust.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException started) {
            // another test class started the toolkit
        }
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        VideoSender bob = new VideoSender(host, server.getPort(), "bob", "bob", 5);
        CompletableFuture<NorvivexService> service = new CompletableFuture<>();
        Platform.runLater(() -> service.complete(new NorvivexService()));
        Globals.SERVICE = service.get();
        Globals.SERVICE.connectToServer(host, server.getPort(), "dispatcher", "secret");
        VideoCallPlugin plugin = Globals.SERVICE.getPluginManager().getPlugin(VideoCallPlugin.class);
        await(() -> plugin.isEnabled() && Globals.SERVICE.getUserManager().getUserByName("bob").isOnline());
        User user = Globals.SERVICE.getUserManager().getUserByName("bob");
        int dispatcherId = Globals.SERVICE.getUserManager().getCurrentUser().getId();

        UserActionView action = plugin.createUserActionViews().get(0);
        Pane screen = (Pane) plugin.getView();
        Pane tiles = (Pane) screen.getChildren().get(0);
        Button stop = (Button) ((Pane) screen.getChildren().get(1)).getChildren().get(0);
        for (boolean stoppedHere : new boolean[]{true, false}) {
            onFxThread(() -> {
                action.update(user);
                assertTrue(((VideoCallUserActionView) action).isVisible());
                action.fire();
            });
            await(() -> bob.getPeer() == dispatcherId);
            await(VideoCallPlugin::hasActiveCall);

            await(() -> tiles.getChildren().size() == 1 && image(tiles.getChildren().get(0)) != null);
            assertEquals(320, image(tiles.getChildren().get(0)).getImage().getWidth());
            onFxThread(() -> {
                action.update(user);
                assertFalse(((VideoCallUserActionView) action).isVisible());
            });

            if (stoppedHere) {
                onFxThread(stop::fire);
            }
            await(() -> !VideoCallPlugin.isInCall() && tiles.getChildren().isEmpty() && bob.getPeer() == -1);
        }
        Globals.SERVICE.disconnect();
        bob.close();
        server.stop();
    }

    private static ImageView image(Node tile) {
        ImageView view = (ImageView) ((Pane) tile).getChildren().get(0);
        return view.getImage() != null ? view : null;
    }

    private static void onFxThread(Runnable runnable) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                runnable.run();
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        done.get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(50);
        }
    }
}
