package norvivex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.FileReader;
import java.io.Reader;
import java.net.InetAddress;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import norvivex.Globals;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.notifications.NotificationManager;
import norvivex.notifications.NotificationPriority;
import norvivex.notifications.NotificationSummaryWrapper;
import stubs.VoiceServer;

/**
 * Clients built as the console builds them, logged in to the stand-in voice server on loopback
 * (users and channels from stubs/voice-server.properties). Needs a display (xvfb-run).
 */
class NorvivexServiceTest {

    private static VoiceServer server;
    private static NorvivexService dispatcher;

    @BeforeAll
    static void logIn() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "needs a display: run under xvfb-run");
        Properties props = new Properties();
        try (Reader in = new FileReader("stubs/voice-server.properties")) {
            props.load(in);
        }
        props.setProperty("port", "0");
        server = new VoiceServer(props);
        server.start();
        System.setProperty("javax.net.ssl.trustStore", "stubs/voice-trust.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        Platform.startup(() -> {
        });

        Globals.SERVICE = newService();
        dispatcher = Globals.SERVICE;
        connect(dispatcher, "dispatcher", "secret");
        await(dispatcher::isConnected);
    }

    @AfterAll
    static void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    void loggedInClientSeesTheServersChannelsAndUsers() {
        Set<String> channels = dispatcher.getChannalManager().getChannels().stream().map(Channel::getName).collect(Collectors.toSet());
        Set<String> users = dispatcher.getUserManager().getUsers().stream().map(User::getName).collect(Collectors.toSet());
        assertEquals(Set.of("Root", "Dispatch", "Field", "Direct"), channels);
        assertEquals(Set.of("dispatcher", "alice", "bob"), users);
        assertEquals("dispatcher", dispatcher.getUserManager().getCurrentUser().getName());
        assertEquals("Dispatch", dispatcher.getChannalManager().getCurrentChannel().getName());
        assertTrue(dispatcher.getUserManager().getUserByName("dispatcher").isOnline());
    }

    @Test
    void anotherClientsChannelChangeReachesUs() throws Exception {
        NorvivexService alice = newService();
        connect(alice, "alice", "alice");
        await(alice::isConnected);
        await(() -> dispatcher.getUserManager().getUserByName("alice").isOnline());

        alice.getChannalManager().joinChannel(2);
        await(() -> dispatcher.getUserManager().getUserByName("alice").getChannel().getId() == 2);
        alice.disconnect();
    }

    @Test
    void pttRequestIsGrantedAndReleaseFreesTheFloor() throws Exception {
        dispatcher.getPttManager().requestOrTogglePtt(true, false);
        await(() -> dispatcher.getPttManager().getPtt().isGranted());

        dispatcher.getPttManager().requestOrTogglePtt(false, false);
        await(() -> !dispatcher.getPttManager().getPtt().isGranted());
    }

    @Test
    void wrongPasswordIsRejectedWithItsReason() throws Exception {
        NorvivexService intruder = newService();
        connect(intruder, "bob", "guess");
        await(() -> "Wrong password".equals(intruder.getLastErrorReason()));
        assertEquals(3, intruder.getLastErrorType());
        await(() -> intruder.getServiceState() == NorvivexService.CONNECTION_STATE_DISCONNECTED);
    }

    @Test
    void queuedNotificationsWithOneLetterTextsAreAllSent() throws Exception {
        List<String> sent = new CopyOnWriteArrayList<>();
        NotificationSummaryWrapper wrapper = new NotificationSummaryWrapper((priority, destination, text, args) -> sent.add(text));
        // Both come within 2 s of the wrapper's start, so both are queued and compared.
        wrapper.sendNotification(NotificationPriority.NORMAL, NotificationManager.DESTINATION_DC, "A");
        wrapper.sendNotification(NotificationPriority.NORMAL, NotificationManager.DESTINATION_DC, "B");
        await(() -> sent.size() == 2);
    }

    /**
     * Built on the FX thread like the console's, since its plugins build views.
     */
    private static NorvivexService newService() throws Exception {
        CompletableFuture<NorvivexService> service = new CompletableFuture<>();
        Platform.runLater(() -> service.complete(new NorvivexService()));
        return service.get();
    }

    private static void connect(NorvivexService service, String user, String password) {
        service.connectToServer(InetAddress.getLoopbackAddress().getHostAddress(), server.getPort(), user, password);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(50);
        }
    }
}
