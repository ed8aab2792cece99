/*
 * Builds the per-user panel of the recorder GUI: a StackPane that loads its own FXML layout, shows
 * the user's name, id, last GPS position and last connection, and hosts a tab pane of data views
 * filtered by a shared date range. Construction loads the layout, which calls initialize;
 * initialize fills the info labels from two asynchronous UserDataModel requests and wires the
 * tabs, then setupDatePickers places the start and end pickers. Selecting a tab builds a fresh tab
 * controller for the current range and makes it the dateRangeListener, so the Apply button reloads
 * only the visible tab. The GPS tab also reports back through onGpsTabUpdated to refresh the
 * last-position label.
 */
package com.norvivex.recorder.gui.controllers.userdata;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.ConnectionChange;
import com.norvivex.recorder.data.GpsPosition;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.gui.controllers.userdata.tabs.UserTabHeaderView;
import com.norvivex.recorder.gui.controllers.userdata.tabs.channel.ChannelTabController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.connection.ConnectionTabController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.emergency.EmergencyCallsController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.gps.GpsTabController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.gps.GpsTabUpdateListener;
import com.norvivex.recorder.gui.controllers.userdata.tabs.groupcall.GroupCallTabController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.individual_call.IndividualCallTabController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.messages.MessagesTabController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.names.NamesTabController;
import com.norvivex.recorder.gui.date.DatePicker;
import com.norvivex.recorder.gui.date.DatePickerType;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.gui.date.DateRangeListener;
import com.norvivex.recorder.models.UserDataModel;
import com.norvivex.recorder.network.operations.users.data.UserDataType;
import com.norvivex.recorder.utils.UserDataUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Acts as both the view root and the FXML controller; the no-argument instance is a disabled,
 * frosted placeholder with no user or server, while the two-argument form shows real data.
 */
public class UserPanelController extends StackPane implements Initializable, GpsTabUpdateListener {

    /**
     * Resolved against the classpath by getClass().getResource in both constructors.
     */
    private static final String LAYOUT_USER_DATA_FXML_PATH = "/layout/UsersData.fxml";
    private static final Logger LOGGER = Logger.getLogger(UserPanelController.class.getName());

    /**
     * Tab captions are read once from the strings bundle when the class is initialized, so a
     * missing key makes class initialization fail.
     */
    private static final String GPS_TEXT = Globals.STRINGS_BUNDLE.getString("label_user_gps_tab");
    private static final String CHANNELS_TEXT = Globals.STRINGS_BUNDLE.getString("label_user_channels_tab");
    private static final String NAMES_TEXT = Globals.STRINGS_BUNDLE.getString("label_user_names_tab");
    private static final String CONNECTIONS_STATS_TEXT = Globals.STRINGS_BUNDLE.getString("label_user_connections_stats_tab");
    private static final String INDIVIDUAL_CALL_TEXT = Globals.STRINGS_BUNDLE.getString("label_user_individual_call");

    public static final double MAX_DATE_PICKER_WIDTH = 220;
    /**
     * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000, small enough for int arithmetic before
     * it is widened to long.
     */
    public static final long HOUR = 1000 * 60 * 60;

    // CSS style class names for the date picker layout
    public static final String LABELS_VBOX_STYLECLASS_NAME = "labelsVBox";
    public static final String PICKERS_VBOX_STYLECLASS_NAME = "pickersVBox";
    public static final String LABELS_AND_PICKERS_VBOX_STYLECLASS_NAME = "labelsAndPickersHBox";

    private static Date previousStartDatePickerDate;
    private static Date previousEndDatePickerDate;

    private User user;
    private Server server;
    /**
     * True only for the placeholder panel; it must be set before fxmlLoader.load() because load
     * calls initialize, which reads it to choose the frosted branch.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean dummyFlag;

    @FXML private Label userLabel;
    @FXML private Label userServerIdLabel;
    @FXML private Label userIdLabel;
    @FXML private Label lastPosLabel;
    @FXML private Label lastConnectionLabel;
    @FXML private ImageView copyLastPositionIcon;

    @FXML private VBox userGpsTabVBox;
    @FXML private VBox userChannelTabVBox;
    @FXML private VBox userNamesTabVBox;
    @FXML private VBox userConnectionsTabVBox;
    @FXML private TabPane tabPane;
    @FXML private Button exportToCsvButton;

    @FXML private Tab gpsTab;
    @FXML private Tab channelsTab;
    @FXML private Tab namesTab;
    @FXML private Tab connectionTab;
    @FXML private Tab indCallTab;
    @FXML private Tab groupCallTab;
    @FXML private Tab messageListTab;
    @FXML private Tab emergencyCallListTab;

    @FXML
    private VBox datePickerContainer;

    /**
     * Static, so every panel instance reads and writes the same two pickers and the chosen range
     * carries over between panels; a JavaFX node has one parent, so each new panel's
     * setupDatePickers moves them into its own container.
     */
    private static DatePicker startDatePicker, endDatePicker;

    static {
        startDatePicker = new DatePicker(DatePickerType.StartDate);
        endDatePicker = new DatePicker(DatePickerType.EndDate);

        startDatePicker = new DatePicker(DatePickerType.StartDate);
        // Start defaults to three hours before class initialization: now minus 3 * 3,600,000 =
        // 10,800,000 ms; the end picker is left as DatePicker constructs it.
        startDatePicker.setDateTime(new Date(new Date().getTime() - HOUR * 3));
        endDatePicker = new DatePicker(DatePickerType.EndDate);
    }

    /**
     * Points at the controller of the currently selected tab; null until updateTabPane runs, which
     * never happens for the placeholder.
     */
    private DateRangeListener dateRangeListener;

    /**
     * Tab header views, created in updateTabPane and null before it; the recording-state methods
     * below dereference them.
     */
    private UserTabHeaderView userTabHeaderViewGPS = null;
    private UserTabHeaderView userTabHeaderViewChannel = null;
    private UserTabHeaderView userTabHeaderViewNames = null;
    private UserTabHeaderView userTabHeaderViewConnection = null;

    private UserTabHeaderView userTabHeaderViewGroupCall = null;
    private UserTabHeaderView userTabHeaderViewEmergencyCall = null;

    public UserPanelController() { // dummy controller
        dummyFlag = true;
        // Disabled so the placeholder takes no input; it still loads the layout and pickers, so it
        // looks like a real panel under the frost effect.
        setDisable(true);
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(LAYOUT_USER_DATA_FXML_PATH));
        // Setting this as both root and controller makes the FXML build into this StackPane and
        // inject its @FXML fields here.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // A load failure is logged and rethrown unchecked, so construction fails rather than
            // leaving a half-built panel.
            LOGGER.info(Globals.STRINGS_BUNDLE.getString("logger_message_cannot_find_fxml"));
            throw new RuntimeException(exception);
        }
        setupDatePickers();
    }

    public UserPanelController(Server server, User user) {
        dummyFlag = false;
        this.server = server;
        // server and user are assigned before load because load triggers initialize, which uses
        // both to fill the labels and build the tabs.
        this.user = user;

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(LAYOUT_USER_DATA_FXML_PATH));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.info(Globals.STRINGS_BUNDLE.getString("logger_message_cannot_find_fxml"));
            throw new RuntimeException(exception);
        }
        // Runs after load, since it needs the injected datePickerContainer.
        setupDatePickers();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        if (!dummyFlag) {
            updateUserInfoLabels();
            // The "-" placeholders show until the asynchronous requests started just below answer.
            setLastPosition("-");
            updateLastPositionLabel();
            setupCopyLastPositionIcon();
            setLastConnection("-", "-");
            updateLastConnectionLabel();
            updateTabPane();
        } else {
            setEffect(Globals.FROST_EFFECT);
        }
    }

    // события для GpsTabController

    @Override
    public void onGpsTabUpdated(int userId, List<GpsPosition> positions) {
        // Ignores reports for another user, empty lists and the placeholder panel (user null), so
        // the label keeps its previous value.
        if (user == null || user.getUserId() != userId || positions.size() == 0) {
            return;
        }
        GpsPosition lastPosition = UserDataUtils.lastPositionFromList(positions);
        setLastPosition(UserDataUtils.gpsPositionToString(lastPosition));
    }

    // событие для DatePicker

    public void onDateRangeChanged() {
        // Apply does nothing until a tab controller is registered; only that single controller is
        // told, and other tabs pick up the range on their next selection.
        if (dateRangeListener == null) {
            return;
        }
        dateRangeListener.onDateRangeChanged(getDateRange());
    }

    private void setupDatePickers() {

        Label titleLabel = new Label(Globals.STRINGS_BUNDLE.getString("time_range"));

        Label fromLabel = new Label(Globals.STRINGS_BUNDLE.getString("from"));
        Label toLabel = new Label(Globals.STRINGS_BUNDLE.getString("to"));

        startDatePicker.setMaxWidth(MAX_DATE_PICKER_WIDTH);
        endDatePicker.setMaxWidth(MAX_DATE_PICKER_WIDTH);

        Button applyButton = new Button(Globals.STRINGS_BUNDLE.getString("apply"));
        // Changed dates reach the current tab only when Apply is pressed.
        applyButton.setOnAction(event -> onDateRangeChanged());
        applyButton.setAlignment(Pos.CENTER);

        VBox labelsVBox = new VBox(fromLabel, toLabel);
        labelsVBox.getStyleClass().add(LABELS_VBOX_STYLECLASS_NAME);

        VBox pickersVBox = new VBox(startDatePicker, endDatePicker);
        pickersVBox.getStyleClass().add(PICKERS_VBOX_STYLECLASS_NAME);

        HBox labelsAndPickersHBox = new HBox();
        labelsAndPickersHBox.getStyleClass().add(LABELS_AND_PICKERS_VBOX_STYLECLASS_NAME);
        labelsAndPickersHBox.getChildren().add(labelsVBox);
        labelsAndPickersHBox.getChildren().add(pickersVBox);

        VBox vBox = new VBox(titleLabel, labelsAndPickersHBox, applyButton);
        vBox.setSpacing(5);
        vBox.setAlignment(Pos.CENTER);

        datePickerContainer.getChildren().add(vBox);
    }

    // блок для Label-ов с метаинформацией о пользователе

    private void updateUserInfoLabels() {
        // set user name text
        userLabel.setText(String.format("%s: %s",
                                        Globals.STRINGS_BUNDLE.getString("label_user_info_username"),
                                        user.getName()));
        // set user id text
        userIdLabel.setText(String.format("%s: %s",
                                          Globals.STRINGS_BUNDLE.getString("label_user_info_id"),
                                          user.getUserId()));
    }

    private void updateLastPositionLabel() {
        // Requests GPS data with DateRange.EMPTY rather than the picker range, and answers through
        // onGPSDataUpdated.
        new UserDataModel().getGpsData(server, user, DateRange.EMPTY, (result, exception) -> onGPSDataUpdated(result, exception));
    }

    private void onGPSDataUpdated(String resultString, Exception exception) {
        // Wrapped in Platform.runLater so the label update happens on the JavaFX application
        // thread, whatever thread runs the callback.
        Platform.runLater(() -> {
            ObservableList<GpsPosition> gpsObservableList = UserDataUtils.createGpsObservableList(resultString);
            GpsPosition lastPosition = UserDataUtils.lastPositionFromList(gpsObservableList);
            setLastPosition(UserDataUtils.gpsPositionToString(lastPosition));
        });
    }

    private void setLastPosition(String lastPosition) {
        String text = String.format("%s: %s", Globals.STRINGS_BUNDLE.getString("label_gps_last"), lastPosition);
        lastPosLabel.setText(text);
        // The tooltip repeats the full text, which stays readable when the label is cut off.
        lastPosLabel.setTooltip(new Tooltip(text));
    }

    private void setupCopyLastPositionIcon() {
        copyLastPositionIcon.setOnMouseClicked(event -> {
            final Clipboard clipboard = Clipboard.getSystemClipboard();
            final ClipboardContent content = new ClipboardContent();
            // Copies the whole label text, caption included, e.g. "<last-position caption>: -"
            // before any data arrives.
            content.putString(lastPosLabel.getText());
            clipboard.setContent(content);
        });

        Tooltip.install(
                copyLastPositionIcon,
                new Tooltip(Globals.STRINGS_BUNDLE.getString("copy")));
    }

    private void updateLastConnectionLabel() {
        List<UserDataType> includedData = new ArrayList<>();
        // Only connect and disconnect events are requested, again with DateRange.EMPTY.
        includedData.add(UserDataType.Connected);
        includedData.add(UserDataType.Disconnected);
        new UserDataModel().getUserData(
            server,
            user,
            includedData,
            DateRange.EMPTY,
            (resultJSON, exception) -> onUserDataUpdated(resultJSON, exception));
    }

    private void onUserDataUpdated(String resultJSON, Exception exception) {
        Platform.runLater(() -> {

            // A failed or empty reply leaves the current connection text unchanged; the check runs
            // on the FX thread inside runLater.
            if (exception != null || resultJSON.isEmpty()) {
                return;
            }

            List<ConnectionChange> connectionChanges = UserDataUtils.createConnectionList(resultJSON);

            if (connectionChanges.size() > 0) {
                // The last entry of the parsed list is the one shown; an empty list changes
                // nothing.
                ConnectionChange connectionChange = connectionChanges.get(connectionChanges.size() - 1);
                String connected = UserDataUtils.stringFromDate(connectionChange.getConnected());
                String disconnected = UserDataUtils.stringFromDate(connectionChange.getDisconnected());
                setLastConnection(connected, disconnected);
            }
        });
    }

    private void setLastConnection(String connected, String disconnected) {
        // Produces "<caption>: connected / disconnected", e.g. "<caption>: - / -" at start.
        String text = String.format("%s: %s / %s", Globals.STRINGS_BUNDLE.getString("last_connection"), connected, disconnected);
        lastConnectionLabel.setText(text);
    }

    // блок работы с вкладками плитки пользователей

    public void updateGPSTabIcon(boolean isRecording) {
        // GPS has its own method because its header icon follows server.isRecordingGPS() rather
        // than server.isRecording(); calling this before updateTabPane, or on the placeholder,
        // hits a null header.
        userTabHeaderViewGPS.setIconState(isRecording);
    }

    public void updateTabIcon(boolean isRecording) {
        // Updates the five headers built from server.isRecording(); the individual call and
        // message tabs use plain text and have no icon.
        userTabHeaderViewChannel.setIconState(isRecording);
        userTabHeaderViewNames.setIconState(isRecording);
        userTabHeaderViewConnection.setIconState(isRecording);
        userTabHeaderViewGroupCall.setIconState(isRecording);
        userTabHeaderViewEmergencyCall.setIconState(isRecording);
    }

    private void updateTabPane() {

        indCallTab.setText(INDIVIDUAL_CALL_TEXT);
        messageListTab.setText("Messages");

        // Each header starts from the server's recording state at this moment; later changes
        // arrive through the two update methods above.
        userTabHeaderViewGPS = new UserTabHeaderView(GPS_TEXT, server.isRecordingGPS());
        userTabHeaderViewChannel = new UserTabHeaderView(CHANNELS_TEXT, server.isRecording());
        userTabHeaderViewNames = new UserTabHeaderView(NAMES_TEXT, server.isRecording());
        userTabHeaderViewConnection = new UserTabHeaderView(CONNECTIONS_STATS_TEXT, server.isRecording());

        userTabHeaderViewGroupCall = new UserTabHeaderView("Group calls", server.isRecording());
        userTabHeaderViewEmergencyCall = new UserTabHeaderView("Emergency calls ", server.isRecording());

        gpsTab.setGraphic(userTabHeaderViewGPS);
        channelsTab.setGraphic(userTabHeaderViewChannel);
        namesTab.setGraphic(userTabHeaderViewNames);
        connectionTab.setGraphic(userTabHeaderViewConnection);

        groupCallTab.setGraphic(userTabHeaderViewGroupCall);
        emergencyCallListTab.setGraphic(userTabHeaderViewEmergencyCall);

        // The GPS tab gets content and becomes the listener right away, and receives this so its
        // updates reach onGpsTabUpdated.
        GpsTabController gpsTabController = new GpsTabController(server, user, this, getDateRange());
        gpsTab.setContent(gpsTabController);
        dateRangeListener = gpsTabController;

        final ReadOnlyObjectProperty<Tab> selectProperty = tabPane
                .getSelectionModel()
                .selectedItemProperty();

        // each tab gets a fresh controller for the current date range when selected
        selectProperty.addListener((observable, oldTab, selectedTab) -> {

            // The range is read once per selection, so the new controller starts from whatever the
            // pickers hold, even if Apply was never pressed.
            DateRange dateRange = getDateRange();
            if (selectedTab == gpsTab) {
                // Replacing the content discards the old controller; only the new one receives
                // onDateRangeChanged.
                GpsTabController controller = new GpsTabController(server, user, this, dateRange);
                dateRangeListener = controller;
                gpsTab.setContent(controller);

            } else if (selectedTab == channelsTab) {
                ChannelTabController controller = new ChannelTabController(server, user, dateRange);
                channelsTab.setContent(controller);
                dateRangeListener = controller;

            } else if (selectedTab == namesTab) {
                NamesTabController controller = new NamesTabController(server, user, dateRange);
                dateRangeListener = controller;
                namesTab.setContent(controller);

            } else if (selectedTab == connectionTab) {
                ConnectionTabController controller = new ConnectionTabController(server, user, dateRange);
                connectionTab.setContent(controller);
                dateRangeListener = controller;

            } else if (selectedTab == indCallTab) {
                IndividualCallTabController controller = new IndividualCallTabController(server, user, dateRange);
                indCallTab.setContent(controller);
                dateRangeListener = controller;

            } else if (selectedTab == groupCallTab) {
                // These three tab controllers take only the server port, not the Server object.
                GroupCallTabController controller = new GroupCallTabController(server.getPort(), user, dateRange);
                groupCallTab.setContent(controller);
                dateRangeListener = controller;
            } else if (selectedTab == messageListTab) {
                MessagesTabController controller = new MessagesTabController(server.getPort(), user, dateRange);
                messageListTab.setContent(controller);
                dateRangeListener = controller;
            } else if (selectedTab == emergencyCallListTab) {
                EmergencyCallsController controller = new EmergencyCallsController(server.getPort(), user, dateRange);
                emergencyCallListTab.setContent(controller);
                dateRangeListener = controller;
            }
        });

        // Selecting the group call tab fires the listener when it changes the selection, so that
        // tab is built and takes over as dateRangeListener from the GPS controller.
        tabPane.getSelectionModel().select(groupCallTab);
    }

    private DateRange getDateRange() {
        // Builds a new DateRange from both shared pickers on each call.
        return new DateRange(startDatePicker.getDateTime(), endDatePicker.getDateTime());
    }

    /**
     * Null for the placeholder panel.
     */
    public User getUser() {
        return user;
    }
}
