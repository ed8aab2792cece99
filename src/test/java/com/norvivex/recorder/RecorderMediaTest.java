package com.norvivex.recorder;

import static com.norvivex.recorder.StandIn.onFx;
import static com.norvivex.recorder.StandIn.waitUntil;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvivex.recorder.converter.mix.CompositeImage;
import com.norvivex.recorder.converter.mix.MixTaMsgConvertDelegate;
import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.data.GroupCall;
import com.norvivex.recorder.data.IndividualCall;
import com.norvivex.recorder.data.PTTSession;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.gui.WindowManager;
import com.norvivex.recorder.gui.controllers.userdata.tabs.AudioPlayerRow;
import com.norvivex.recorder.gui.controllers.userdata.tabs.groupcall.GroupCallTabController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.individual_call.IndividualCallTabController;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.gui.date.DatePicker;
import com.norvivex.recorder.gui.filters.Filter;
import com.norvivex.recorder.kenwood_server.controller.RecordListController;
import com.norvivex.recorder.kenwood_server.model.Record;
import com.norvivex.recorder.kenwood_server.model.RecordStatus;
import com.norvivex.recorder.kenwood_server.network.RecordConnectionManagerImpl;
import com.norvivex.recorder.kenwood_server.service.RecordServiceImp;
import com.norvivex.recorder.kenwood_server.util.RecordUtils;
import com.norvivex.recorder.models.FileAccessManager;
import com.norvivex.recorder.network.ConnectionManager;
import com.norvivex.recorder.network.ConnectionManagerImpl;
import com.norvivex.recorder.video.PlayDataProvider;
import com.norvivex.recorder.video.TrackAnaliser;
import com.norvivex.recorder.video.DecodeStreamThread;
import com.norvivex.recorder.video.VideoPlayerScreen;

import de.vontis.vontis.NorvivexProto;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import norvivex.plugins.record.audio.sample.AudioSample;
import norvivex.plugins.record.audio.sample.AudioSampleState;
import norvivex.plugins.video_call.stream.input.payload_reader.RtpH264PayloadReader;
import norvivex.plugins.video_call.stream.input.payload_reader.RtpOpusPayloadReader;
import norvivex.plugins.video_call.stream.to.StreamTo;
import norvivex.plugins.video_call.stream.to.StreamType;
import norvivex.service.NorvivexService;
import stubs.RecorderServer;

/**
 * Call records played and converted, and the record server's list, fed by the stand-in recorder
 * server. Its call 22 is a 2 s group video call: 20 frames of 160x120 with a yellow square moving
 * right, and 100 Opus packets.
 */
class RecorderMediaTest {
    private static final Path RECORDING = Paths.get("stubs/recorder-data/recordings/22.proto");
    private static RecorderServer recorderServer;
    private static Server server;

    @BeforeAll
    static void connectToStandIn() throws Exception {
        recorderServer = StandIn.recorderServer();
        int port = recorderServer.start(0);
        StandIn.startFx();
        server = StandIn.server(port, "demo-key");
        Globals.CONNECTION_MANAGER = new ConnectionManagerImpl(server);
        onFx(() -> {
            norvivex.Globals.SERVICE = new NorvivexService();
            Globals.WINDOW_MANAGER.start(new Stage());
            return windowManager("showMainWindow", Server.class, ConnectionManager.class)
                    .invoke(Globals.WINDOW_MANAGER, server, Globals.CONNECTION_MANAGER);
        });
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        // A later main window would take this one's user panel while it is built.
        Field mainWindow = WindowManager.class.getDeclaredField("mainWindowController");
        mainWindow.setAccessible(true);
        onFx(() -> {
            mainWindow.set(Globals.WINDOW_MANAGER, null);
            return null;
        });
        recorderServer.stop();
    }

    private static Method windowManager(String name, Class<?>... parameters) throws Exception {
        Method method = WindowManager.class.getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        return method;
    }

    /**
     * The row shown for the item matching at the time of the click: a list loaded twice holds new items.
     */
    private static void doubleClick(TableView<?> table, Predicate<Object> item) throws Exception {
        onFx(() -> {
            table.getScene().getRoot().applyCss();
            table.getScene().getRoot().layout();
            table.lookupAll(".table-row-cell").stream()
                    .filter(row -> ((TableRow<?>) row).getItem() != null && item.test(((TableRow<?>) row).getItem())).findFirst().get()
                    .fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                            false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
    }

    private static boolean isYellowAt(BufferedImage image, int x) {
        Color color = new Color(image.getRGB(x, 55));
        return color.getRed() > 180 && color.getGreen() > 180 && color.getBlue() < 90;
    }

    private static GroupCall videoCall() {
        PTTSession carla = new PTTSession();
        carla.setUserId(9);
        carla.setBeginDate(Date.from(Instant.parse("2024-05-01T09:30:00Z")));
        carla.setEndDate(Date.from(Instant.parse("2024-05-01T09:30:02Z")));
        GroupCall call = new GroupCall();
        call.setId(22);
        call.setGroupName("video call #3");
        call.setBeginDate(carla.getBeginDate());
        call.setEndDate(carla.getEndDate());
        call.setPttSessions(new ArrayList<>(List.of(carla)));
        return call;
    }

    private static List<byte[]> recordedPackets() throws Exception {
        AudioSample sample = new AudioSample(0);
        sample.setAudioProto(NorvivexProto.TAMessage.parseFrom(Files.readAllBytes(RECORDING)).getAudioList());
        return sample.getAudio();
    }

    @Test
    void videoCallRecordIsDownloadedAndPlayedToItsEnd() throws Exception {
        User carla = new User();
        carla.setUserId(9);
        DateRange period = new DateRange(Date.from(Instant.parse("2024-05-01T09:00:00Z")),
                Date.from(Instant.parse("2024-05-01T11:00:00Z")));
        GroupCallTabController calls = onFx(() -> new GroupCallTabController(server.getPort(), carla, period));
        TableView<?> table = (TableView<?>) calls.lookup("#tableView");
        onFx(() -> StandIn.show(calls));
        waitUntil(() -> table.getItems().stream().anyMatch(call -> ((GroupCall) call).getId() == 22), "call 22 listed");
        GroupCall call = (GroupCall) table.getItems().stream().filter(item -> ((GroupCall) item).getId() == 22).findFirst().get();
        doubleClick(table, item -> ((GroupCall) item).getId() == 22);
        long start = System.currentTimeMillis();

        // The player downloads the record, then its video window plays it.
        waitUntil(() -> Window.getWindows().stream().anyMatch(window -> window.getScene().getRoot() instanceof VideoPlayerScreen),
                "the video window opens");
        VideoPlayerScreen screen = onFx(() -> (VideoPlayerScreen) Window.getWindows().stream()
                .map(window -> window.getScene().getRoot()).filter(VideoPlayerScreen.class::isInstance).findFirst().get());
        assertArrayEquals(Files.readAllBytes(RECORDING),
                Files.readAllBytes(FileAccessManager.getFile("proto" + EventRow.getGroupCallFileName(call)).toPath()));
        ProgressBar progress = (ProgressBar) screen.lookup(".progress-bar");
        waitUntil(() -> progress.getProgress() > 0.5, "the track advances");
        waitUntil(() -> progress.getProgress() == 0 && screen.lookupAll(".button").stream()
                .filter(Node::isDisabled).count() == 2, "played to its end: stopped, pause and stop disabled");
        assertTrue(System.currentTimeMillis() - start >= 1900, "the 2 s call plays for 2 s");

        // One tile for the one ssrc, showing the last frame.
        List<Node> tiles = onFx(() -> new ArrayList<>(screen.lookupAll(".video-player-component")));
        assertEquals(1, tiles.size());
        BufferedImage last = onFx(() -> javafx.embed.swing.SwingFXUtils.fromFXImage(
                ((ImageView) tiles.get(0).lookup(".image-view")).getImage(), null));
        assertEquals(160, last.getWidth());
        assertTrue(isYellowAt(last, 150) && !isYellowAt(last, 15), "the square has moved right");

        // The played line saved as .tef opens through the player and plays to its end again.
        Field rowField = GroupCallTabController.class.getDeclaredField("audioPlayerRow");
        rowField.setAccessible(true);
        AudioPlayerRow player = (AudioPlayerRow) rowField.get(calls);
        File tef = Files.createTempFile("call", ".tef").toFile();
        tef.deleteOnExit();
        onFx(() -> {
            player.downloadNorvivexFormat(tef);
            player.playExported(tef);
            return null;
        });
        long again = System.currentTimeMillis();
        waitUntil(() -> progress.getProgress() > 0.5, "the saved line advances");
        waitUntil(() -> progress.getProgress() == 0, "the saved line played to its end");
        assertTrue(System.currentTimeMillis() - again >= 1900, "the 2 s call plays for 2 s");
    }

    @Test
    void audioCallRecordIsPlayedPausedAndPlayedToItsEndWithNoSound() throws Exception {
        User anna = new User();
        anna.setUserId(5);
        DateRange period = new DateRange(Date.from(Instant.parse("2024-05-01T09:00:00Z")),
                Date.from(Instant.parse("2024-05-01T11:00:00Z")));
        IndividualCallTabController calls = onFx(() -> new IndividualCallTabController(server, anna, period));
        TableView<?> table = (TableView<?>) calls.lookup("#tableView");
        onFx(() -> StandIn.show(calls));
        waitUntil(() -> table.getItems().stream().anyMatch(call -> ((IndividualCall) call).getId() == 11), "call 11 listed");
        doubleClick(table, item -> ((IndividualCall) item).getId() == 11);
        long start = System.currentTimeMillis();

        // Its 20 voice packets of 60 ms go through the no-op engine on the player's own timing.
        ProgressBar progress = (ProgressBar) calls.lookup("#progress");
        Button play = (Button) calls.lookup("#play");
        Button pause = (Button) calls.lookup("#pause");
        waitUntil(() -> progress.getProgress() > 0.3, "the track advances");
        onFx(() -> {
            pause.fire();
            return null;
        });
        Thread.sleep(200);
        double paused = onFx(progress::getProgress);
        Thread.sleep(300);
        assertEquals(paused, onFx(progress::getProgress), "paused, the track stays");
        assertTrue(paused < 1);
        onFx(() -> {
            play.fire();
            return null;
        });
        waitUntil(() -> progress.getProgress() == 0 && pause.isDisabled() && !play.isDisabled(), "played to its end");
        assertTrue(System.currentTimeMillis() - start >= 1500, "1.2 s of voice and 0.5 s paused");
    }

    @Test
    void videoCallRecordIsDecodedToFrames() throws Exception {
        GroupCall call = videoCall();
        FileAccessManager.putFile("proto" + EventRow.getGroupCallFileName(call), RECORDING.toString());
        TrackAnaliser analiser = new TrackAnaliser(call.getPttSessions());
        recordedPackets().forEach(analiser::doAnaliseOne);
        analiser.doFinish();
        assertTrue(analiser.isVideoDataExists());
        // A call without push-to-talk sessions is analysed too.
        TrackAnaliser withoutSessions = new TrackAnaliser(new ArrayList<>());
        recordedPackets().forEach(withoutSessions::doAnaliseOne);
        assertEquals(-1, withoutSessions.getPttVideoRecord().get(0).getUserId());
        AudioSample playing = new AudioSample(0);
        playing.setState(AudioSampleState.Playing);
        playing.setOnChange(() -> { });
        PlayDataProvider provider = new PlayDataProvider(List.of(call), analiser.getPttVideoRecord(),
                call.getPttSessions(), playing, null);

        List<StreamTo> decoded = new ArrayList<>();
        RtpH264PayloadReader video = new RtpH264PayloadReader();
        RtpOpusPayloadReader audio = new RtpOpusPayloadReader();
        video.setConsumer(decoded::add);
        audio.setConsumer(decoded::add);
        while (provider.getPlayPosition() < provider.size()) {
            DecodeStreamThread thread = new DecodeStreamThread(provider, playing, video, audio, decoded::add);
            thread.start();
            thread.join();
        }
        List<BufferedImage> frames = decoded.stream().filter(to -> to != null && to.getType() == StreamType.VIDEO)
                .map(StreamTo::getBufferAsImage).collect(Collectors.toList());
        assertEquals(20, frames.size());
        assertEquals(100, decoded.stream().filter(to -> to != null && to.getType() == StreamType.AUDIO).count());
        assertEquals(120, frames.get(0).getHeight());
        assertTrue(isYellowAt(frames.get(0), 15) && isYellowAt(frames.get(19), 150));
    }

    @Test
    void mp4IsWrittenFromARecordedCallAndReadBack() throws Exception {
        File mp4 = Files.createTempFile("call", ".mp4").toFile();
        mp4.deleteOnExit();
        List<byte[]> packets = recordedPackets();
        List<Double> progress = new ArrayList<>();
        List<Exception> results = new ArrayList<>();
        new MixTaMsgConvertDelegate().saveToFile(packets.stream(), packets.size(), mp4.getPath(), null, 0.25f,
                progress::add, results::add);
        assertEquals(1, results.size());
        assertEquals(null, results.get(0));
        assertEquals(1.0, progress.get(progress.size() - 1));

        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(mp4)) {
            grabber.start();
            assertEquals("h264", grabber.getVideoCodecName());
            assertEquals("aac", grabber.getAudioCodecName());
            assertEquals(480, grabber.getImageWidth());
            assertEquals(270, grabber.getImageHeight());
            assertEquals(2.0, grabber.getLengthInTime() / 1e6, 0.2);
            int frames = 0;
            while (grabber.grabImage() != null) {
                frames++;
            }
            assertEquals(20, frames);
        }
    }

    @Test
    void everySourceOfAGroupVideoCallIsDrawnInItsCell() {
        // 5 sources fill a 3x3 grid of 160x90 cells, 3 sources a 2x2 grid of 240x135 cells.
        for (int sources : new int[] {5, 3}) {
            CompositeImage composite = new CompositeImage(0.25f);
            int columns = sources == 5 ? 3 : 2;
            int width = 480 / columns;
            int height = 270 / columns;
            for (int i = 0; i < sources; i++) {
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
                Graphics g = image.getGraphics();
                g.setColor(new Color(50 * (i + 1), 0, 0));
                g.fillRect(0, 0, width, height);
                composite.consume(i, image);
            }
            BufferedImage canvas = composite.render();
            for (int i = 0; i < sources; i++) {
                assertEquals(50 * (i + 1), new Color(canvas.getRGB(i % columns * width + width / 2,
                        i / columns * height + height / 2)).getRed(), "source " + i + " of " + sources);
            }
        }
    }

    @Test
    void recordListIsLoadedFilteredConvertedAndSavedAsWav() throws Exception {
        Server kenwood = new Server();
        kenwood.setHost("127.0.0.1");
        kenwood.setPort(server.getRecorderPort());
        kenwood.setRecorderPort(server.getRecorderPort());
        kenwood.setKey("demo-key");
        kenwood.setKenwood(true);
        onFx(() -> windowManager("onServerChange", Server.class).invoke(Globals.WINDOW_MANAGER, kenwood));
        RecordListController controller = Globals.WINDOW_MANAGER.getRecordListController();
        @SuppressWarnings("unchecked")
        TableView<Record> table = (TableView<Record>) controller.getView().lookup("#tableView");
        waitUntil(() -> !table.isDisabled(), "the first load ends");

        // The list for a period: records 1 and 2 on May 1st, not record 3 of May 2nd.
        onFx(() -> {
            List<Node> pickers = controller.getView().lookupAll("*").stream()
                    .filter(DatePicker.class::isInstance).collect(Collectors.toList());
            ((DatePicker) pickers.get(0)).setDateTime(Date.from(Instant.parse("2024-04-30T12:00:00Z")));
            ((DatePicker) pickers.get(1)).setDateTime(Date.from(Instant.parse("2024-05-01T20:00:00Z")));
            controller.applyTimeRange();
            return null;
        });
        waitUntil(() -> table.getItems().size() == 2, "two records in the period");
        Record first = table.getItems().get(0);
        assertEquals(RecordStatus.RAW, first.getStatus());
        assertEquals(true, table.getItems().get(1).isEmergency());

        onFx(() -> {
            Filter filter = new Filter().create(List.of(new MenuItem("Type")));
            filter.getTextFieldValue().setText("group");
            controller.applyFilter(List.of(filter));
            return null;
        });
        assertEquals(List.of(1), table.getItems().stream().map(Record::getId).collect(Collectors.toList()));

        // Conversion started on the server, as the reloaded list tells.
        onFx(() -> {
            controller.onStartDecode(first);
            return null;
        });
        waitUntil(() -> first.getStatus() == RecordStatus.CONVERTING, "converting");
        onFx(() -> {
            controller.applyTimeRange();
            return null;
        });
        waitUntil(() -> table.getItems().size() == 1 && table.getItems().get(0) != first
                && table.getItems().get(0).getStatus() == RecordStatus.CONVERTING, "the server reports it converting");

        // A double click plays the record: its 18 Opus frames.
        doubleClick(table, table.getItems().get(0)::equals);
        waitUntil(() -> controller.getAudioPlayerRow().getAudioSample() != null
                && controller.getAudioPlayerRow().getAudioSample().getAudio().size() == 18, "the record plays");

        // Saved as WAV: the decoded record the server sends, in a WAV file.
        CompletableFuture<File> pcm = new CompletableFuture<>();
        onFx(() -> {
            new RecordServiceImp(kenwood, new RecordConnectionManagerImpl(kenwood))
                    .get(1, "record1", (file, exception) -> pcm.complete(file), true);
            return null;
        });
        File wav = Files.createTempFile("record", ".wav").toFile();
        wav.deleteOnExit();
        RecordUtils.opusToWave(pcm.get(10, TimeUnit.SECONDS), wav);
        try (AudioInputStream audio = AudioSystem.getAudioInputStream(wav)) {
            assertEquals(8000, audio.getFormat().getSampleRate());
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/recorder-data/records/1.pcm")), audio.readAllBytes());
        }
    }
}
