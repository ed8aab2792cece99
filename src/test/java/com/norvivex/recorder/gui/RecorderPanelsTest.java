package com.norvivex.recorder.gui;

import static com.norvivex.recorder.StandIn.onFx;
import static com.norvivex.recorder.StandIn.waitUntil;
import com.norvivex.recorder.StandIn;
import static org.junit.jupiter.api.Assertions.assertEquals;

import au.com.bytecode.opencsv.CSVReader;

import com.gluonhq.impl.maps.ImageRetriever;
import com.gluonhq.maps.demo.PoiLayer;
import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.data.GpsPosition;
import com.norvivex.recorder.data.GroupCall;
import com.norvivex.recorder.data.IndividualCall;
import com.norvivex.recorder.data.Message;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.export.ExportManager;
import com.norvivex.recorder.gui.controllers.eventsdata.TimelineMapPanelController;
import com.norvivex.recorder.gui.controllers.onmap.OnmapPanel;
import com.norvivex.recorder.gui.controllers.userdata.UserPanelController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.channel.ChannelTabController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.connection.ConnectionTabController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.emergency.EmergencyCallsController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.gps.GpsTabController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.groupcall.GroupCallTabController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.individual_call.IndividualCallTabController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.messages.MessagesTabController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.names.NamesTabController;
import com.norvivex.recorder.gui.date.DatePicker;
import com.norvivex.recorder.gui.date.DatePickerType;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.models.EventsManager;
import com.norvivex.recorder.models.UserDataModel;
import com.norvivex.recorder.network.ConnectionManager;
import com.norvivex.recorder.network.ConnectionManagerImpl;
import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.utils.GPSType;
import com.norvivex.recorder.utils.UserDataUtils;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.geometry.Point2D;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import norvivex.service.NorvivexService;
import stubs.RecorderServer;

/**
 * The user panel tabs, the events list and the map, fed by the stand-in recorder server.
 */
class RecorderPanelsTest {
    private static final DateRange PERIOD = new DateRange(Date.from(Instant.parse("2024-04-29T00:00:00Z")),
            Date.from(Instant.parse("2024-05-01T11:00:00Z")));
    private static RecorderServer recorderServer;
    private static Server server;

    @BeforeAll
    static void connectToStandIn() throws Exception {
        recorderServer = StandIn.recorderServer();
        int port = recorderServer.start(0);
        ImageRetriever.setHost("http://127.0.0.1:" + recorderServer.startTiles(0) + "/osm/");
        StandIn.startFx();
        server = StandIn.signedIn(port);
        Globals.SERVER = server;
        Globals.CONNECTION_MANAGER = new ConnectionManagerImpl(server);
    }

    @AfterAll
    static void stopStandIn() {
        recorderServer.stop();
    }

    private static TableView<?> table(Parent tab) {
        return (TableView<?>) tab.lookup("#tableView");
    }

    private static void assertRows(Parent tab, int rows) throws Exception {
        waitUntil(() -> table(tab).getItems().size() == rows, tab.getClass().getSimpleName() + " shows " + rows + " rows");
    }

    @Test
    void tabsFillFromTheStandInForUserAndRange() throws Exception {
        User boris = new User();
        boris.setUserId(7);
        boris.setName("Boris");
        List<GpsPosition> reported = new ArrayList<>();
        GpsTabController gps = onFx(() -> new GpsTabController(server, boris, (id, positions) -> reported.addAll(positions), PERIOD));
        assertRows(gps, 1);
        assertEquals(52.51, reported.get(0).getLatitude(), "the panel hears the loaded positions");
        assertRows(onFx(() -> new ChannelTabController(server, boris, PERIOD)), 1);
        assertRows(onFx(() -> new NamesTabController(server, boris, PERIOD)), 1);
        assertRows(onFx(() -> new ConnectionTabController(server, boris, PERIOD)), 1);
        assertRows(onFx(() -> new GroupCallTabController(server.getPort(), boris, PERIOD)), 2);
        // Opened with a call's id, as an emergency shows its calls, a new period reloads that call alone.
        GroupCallTabController byId = onFx(() -> new GroupCallTabController(server.getPort(), boris, List.of(23), PERIOD));
        assertRows(byId, 1);
        onFx(() -> { byId.onDateRangeChanged(PERIOD); return null; });
        Thread.sleep(500);
        assertRows(byId, 1);
        MessagesTabController messages = onFx(() -> new MessagesTabController(server.getPort(), boris, PERIOD));
        assertRows(messages, 3);
        Message withFile = (Message) table(messages).getItems().stream()
                .filter(item -> ((Message) item).getFileName() != null).findFirst().get();
        File attachment = Files.createTempFile("attachment", ".txt").toFile();
        attachment.deleteOnExit();
        onFx(() -> Globals.DOWNLOAD_ATTACHMENT_MANAGER.download(attachment, withFile));
        waitUntil(() -> Globals.DOWNLOAD_ATTACHMENT_MANAGER.getAttachementDownloader(withFile.getId()) == null, "download ends");
        assertEquals(Files.readString(Paths.get("stubs/recorder-data/files/report.txt")), Files.readString(attachment.toPath()));
        assertRows(onFx(() -> new EmergencyCallsController(server.getPort(), boris, PERIOD)), 1);
        IndividualCallTabController calls = onFx(() -> new IndividualCallTabController(server, boris, PERIOD));
        assertRows(calls, 2);
        onFx(() -> { calls.onDateRangeChanged(new DateRange(PERIOD.getStart(), Date.from(Instant.parse("2024-05-01T09:30:00Z")))); return null; });
        assertRows(calls, 1);
        assertEquals("incoming", ((IndividualCall) table(calls).getItems().get(0)).getDirection(), "Anna called Boris");

        // The CSV export writes the rows the tab loaded.
        File csv = Files.createTempFile("gps", ".csv").toFile();
        csv.deleteOnExit();
        ExportManager exportManager = new ExportManager();
        exportManager.createGpsExport(gps.getDataObservableList());
        exportManager.writeGPS(csv);
        try (CSVReader reader = new CSVReader(new FileReader(csv))) {
            List<String[]> lines = reader.readAll();
            GpsPosition position = gps.getDataObservableList().get(0);
            assertEquals(List.of("Latitude", "Longitude", "Time"), List.of(lines.get(0)));
            assertEquals(List.of(UserDataUtils.coordinateToDMS(52.51, GPSType.LAT),
                    UserDataUtils.coordinateToDMS(13.39, GPSType.LON),
                    UserDataUtils.stringFromDate(position.getTime())), List.of(lines.get(1)));
            assertEquals(2, lines.size());
        }
    }

    @Test
    void periodFromTheSecondACallBeginsListsIt() throws Exception {
        User anna = new User();
        anna.setUserId(5);
        anna.setName("Anna");
        UserPanelController panel = onFx(() -> new UserPanelController(server, anna));
        Parent groupCalls = (Parent) ((TabPane) panel.lookup(".tab-pane")).getSelectionModel().getSelectedItem().getContent();
        waitUntil(() -> !table(groupCalls).isDisabled(), "the first load ends");
        onFx(() -> {
            List<DatePicker> pickers = panel.lookupAll("*").stream().filter(DatePicker.class::isInstance)
                    .map(DatePicker.class::cast).collect(Collectors.toList());
            pickers.get(0).setDateTime(Date.from(Instant.parse("2024-05-01T09:00:00Z")));
            pickers.get(1).setDateTime(Date.from(Instant.parse("2024-05-01T09:10:00Z")));
            panel.lookupAll(".button").stream().map(Button.class::cast)
                    .filter(button -> button.getText().equals(Globals.STRINGS_BUNDLE.getString("apply"))).findFirst().get().fire();
            return null;
        });
        assertRows(groupCalls, 1);
        assertEquals(21, ((GroupCall) table(groupCalls).getItems().get(0)).getId(), "call 21 begins at 09:00:00.000");
    }

    @Test
    void periodPickedOutsideUtcIsTheInstantShown() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            Date begin = Date.from(Instant.parse("2024-05-01T09:00:00Z"));
            assertEquals(begin, onFx(() -> {
                DatePicker picker = new DatePicker(DatePickerType.StartDate);
                picker.setDateTime(begin);
                return picker.getDateTime();
            }));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void filterNarrowsTheRows() throws Exception {
        User boris = new User();
        boris.setUserId(7);
        IndividualCallTabController calls = onFx(() -> new IndividualCallTabController(server, boris, PERIOD));
        onFx(() -> StandIn.show(calls));
        assertRows(calls, 2);
        onFx(() -> {
            ((Button) calls.lookup("#" + Globals.VALUES_BUNDLE.getString("icon_add_filter_id"))).fire();
            calls.applyCss();
            calls.layout();
            MenuButton column = (MenuButton) calls.lookup(".menu-button");
            column.getItems().stream().filter(item -> item.getText().equals("Direction")).findFirst().ifPresent(MenuItem::fire);
            ((TextField) column.getParent().lookup(".text-field")).setText("outgoing");
            ((Button) calls.lookup("#acceptButton")).fire();
            return null;
        });
        assertRows(calls, 1);
        assertEquals(12, ((IndividualCall) table(calls).getItems().get(0)).getId());
    }

    @Test
    void eventsListMergesCallsAndJournalInTimeOrder() throws Exception {
        TableView<EventRow> events = onFx(() -> {
            EventsManager.getEventsObservableList().clear();
            return EventsManager.createTableView();
        });
        DataFilter callFilter = new DataFilter();
        callFilter.setServerId(server.getPort());
        CompletableFuture<String> calls = new CompletableFuture<>();
        new UserDataModel().getIndividualCalls(callFilter, PERIOD, (value, exception) -> calls.complete(value));
        DataFilter journalFilter = new DataFilter();
        journalFilter.setServerId(UserDataUtils.getServerIdFromGateAuthString(server.getGateAuth()));
        CompletableFuture<String> journal = new CompletableFuture<>();
        Globals.CONNECTION_MANAGER.getJournalList(journalFilter, PERIOD, (value, exception) -> journal.complete(value));
        String callsJson = calls.get(10, TimeUnit.SECONDS);
        String journalJson = journal.get(10, TimeUnit.SECONDS);
        onFx(() -> {
            EventsManager.parseIndividualCalls(callsJson, events);
            EventsManager.parseJournalEvents(new JSONObject(journalJson).getJSONArray("entries"), events);
            return null;
        });
        waitUntil(() -> !events.getSortOrder().isEmpty(), "the list is sorted by time");
        List<String> order = onFx(() -> events.getItems().stream()
                .map(row -> row.getPureType() + " " + row.getId()).collect(Collectors.toList()));
        assertEquals(List.of("JournalRecord 52", "IndividualCall 12", "IndividualCall 11", "JournalRecord 51"), order,
                "newest first, calls and journal entries mixed");
    }

    @Test
    void mapPlacesTheParticipantsOfAnEvent() throws Exception {
        onFx(() -> {
            norvivex.Globals.SERVICE = new NorvivexService();
            Globals.WINDOW_MANAGER.start(new Stage());
            Method showMainWindow = WindowManager.class.getDeclaredMethod("showMainWindow", Server.class, ConnectionManager.class);
            showMainWindow.setAccessible(true);
            showMainWindow.invoke(Globals.WINDOW_MANAGER, server, Globals.CONNECTION_MANAGER);
            Globals.WINDOW_MANAGER.showTimelineMapPanel(server);
            return null;
        });
        TimelineMapPanelController panel = Globals.WINDOW_MANAGER.getMainWindowController().getTimelineMapPanelController();
        IndividualCall call = new IndividualCall();
        call.setSenderId(5);
        call.setUserId(7);
        call.setTime(Date.from(Instant.parse("2024-05-01T09:10:00Z")));
        onFx(() -> {
            panel.setMapVisible(true);
            panel.getTimelinePanel().selectEventRow(new EventRow(call));
            return null;
        });
        OnmapPanel map = panel.getOnmapPanelController().getOnmapPanel();
        // Anna at 52.52/13.405 and Boris at 52.51/13.39, each pinned where the map puts the point.
        waitUntil(() -> {
            PoiLayer layer = (PoiLayer) map.getChildrenUnmodifiable().stream()
                    .filter(node -> node instanceof PoiLayer && !((PoiLayer) node).getChildrenUnmodifiable().isEmpty())
                    .findFirst().orElse(null);
            if (layer == null || layer.getChildrenUnmodifiable().size() != 2) {
                return false;
            }
            List<Point2D> pins = layer.getChildrenUnmodifiable().stream()
                    .map(node -> new Point2D(node.getTranslateX(), node.getTranslateY())).collect(Collectors.toList());
            return pins.stream().anyMatch(pin -> pin.distance(map.getBaseMap().getMapPoint(52.52, 13.405)) < 1)
                    && pins.stream().anyMatch(pin -> pin.distance(map.getBaseMap().getMapPoint(52.51, 13.39)) < 1);
        }, "both participants are pinned at their positions");
    }
}
