/*
 * Shows one server's user list and an events panel as a JavaFX StackPane that loads its FXML with
 * itself as both root and controller, so initialize runs inside the constructor. initialize fills
 * the header labels and starts asynchronous requests for the users and for the logger and maptool
 * states. It also wires search filtering, and list clicks that pass the chosen user to a handler.
 * Pressing apply clears the shared events list and starts three requests: individual calls, group
 * calls and journal. Their callbacks run on the FX thread and share the read flags and counter
 * that keep apply disabled until all three have answered. Each records its finished type, and
 * journal rows get user names only once all three types have loaded.
 */
package com.norvivex.recorder.gui.controllers.lists;

import com.sun.javafx.scene.control.LabeledText;
import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.data.PTTSession;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.gui.ButtonFactory;
import com.norvivex.recorder.gui.controllers.MainWindowController;
import com.norvivex.recorder.gui.controllers.eventsdata.EventsTableRow;
import com.norvivex.recorder.gui.controllers.eventsdata.TimelinePanelController;
import com.norvivex.recorder.gui.controllers.lists.cells.UserListCell;
import com.norvivex.recorder.gui.controllers.userdata.UserPanelController;
import com.norvivex.recorder.gui.date.DatePicker;
import com.norvivex.recorder.gui.date.DatePickerType;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.models.EventsManager;
import com.norvivex.recorder.models.UserDataModel;
import com.norvivex.recorder.models.UserListModel;
import com.norvivex.recorder.models.UserListNetworkManager;
import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.network.operations.calls.data.CallDataType;
import com.norvivex.recorder.utils.UserComparator;
import com.norvivex.recorder.utils.UserDataUtils;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.WeakListChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Screen;

import org.json.JSONArray;
import org.json.JSONObject;

import norvivex.service.NorvivexServiceManager;

public class UserListController extends StackPane implements Initializable {

    private static final String LAYOUT_USER_LIST_FXML_PATH = "/layout/UserList.fxml";
    private static final Logger LOGGER = Logger.getLogger(UserListController.class.getName());
    private final ObservableList<User> userList = FXCollections.observableArrayList();
    private final UserListNetworkManager userListNetworkManager = new UserListNetworkManager();
    /**
     * Holds the list the view shows. setDataToUserListView replaces it with a new wrapper around
     * the fetched users, and the search listener sets its predicate on whichever list this field
     * holds when the text changes.
     */
    private FilteredList<User> filteredUserList = new FilteredList<>(this.userList);
    private Button backButton;
    private Server server;
    private Comparator<? super User> comparatorUserByName = new UserComparator();
    private UserDataModel userDataModel = new UserDataModel();
    /**
     * Run when the user list request fails, so the owner can close this view.
     */
    private final Runnable closeRequestHandler;
    @FXML
    private TextField searchField;
    @FXML
    private Label serverNameLabel;
    @FXML
    private Label portLabel;
    @FXML
    private Label callLabel;
    @FXML
    private Label maptoolValue;
    @FXML
    private HBox topHeaderButtonHBox;
    @FXML
    private HBox topHeaderPortHBox;
    @FXML
    private HBox toggleBox;
    @FXML
    private VBox userListBottomVBox;
    @FXML
    private ListView<User> userListView;
    @FXML
    private VBox eventsFilterContainer;
    @FXML
    private VBox eventsTableContainer;
    /**
     * Receives the user picked in the list; it is called without a null check, so it must be set
     * before the first click.
     */
    private Consumer<User> onUserChosenHandler;
    Button applyButton;
    ToggleButton toggleTimeline;
    ToggleButton toggleOnMap;
    /**
     * Range last read from the pickers by eventsUpdate; the same dates go to all three requests.
     */
    private Date eventsDateFrom;
    private Date eventsDateTo;

    /**
     * Being static, both pickers and their chosen dates are shared by every instance; since a
     * JavaFX node has one parent, building another instance's panel moves them into that panel.
     */
    private static DatePicker eventsDatePickerFrom = new DatePicker(DatePickerType.StartDate);
    private static DatePicker eventsDatePickerTo = new DatePicker(DatePickerType.EndDate);

    static {
        // The static block replaces both pickers made by the field initializers, so only these are
        // used; the start offset is 3 × 3600 × 1000 = 10,800,000 ms, which fits in int arithmetic.
        eventsDatePickerFrom = new DatePicker(DatePickerType.StartDate);
        // default range starts three hours back
        eventsDatePickerFrom.setDateTime(new Date(new Date().getTime() - 3 * 3600 * 1000));
        eventsDatePickerTo = new DatePicker(DatePickerType.EndDate);
    }

    private final TableView<EventRow> eventsTableView;
    /**
     * Kept in a field because WeakListChangeListener holds it only weakly; without this strong
     * reference it could be garbage collected and stop firing.
     */
    private ListChangeListener<EventRow> dataListener;
    private ConcurrentHashMap<Integer,String> userMap = new ConcurrentHashMap<>();
    /**
     * Set by blockUI and cleared by the unblock methods; eventsUpdate ignores apply while either
     * is true.
     */
    boolean readGroupCalls = false;
    boolean readIndividualCalls = false;
    /**
     * Counts outstanding callbacks that share the group flag, which are the group-call and journal
     * requests, so blockUI sets it to 2.
     */
    private int pendingGroupReads = 0;

    /**
     * Types of event data received for the current apply; cleared at its start and read by
     * checkUserList, which acts once three distinct types are present.
     */
    private Set<EventRow.TYPE> receivedData = new ConcurrentSkipListSet<>();

    public UserListController(Server server, Runnable closeRequestHandler) {

        this.server = server;
        this.closeRequestHandler = closeRequestHandler;

        // The table is built before load because load calls initialize, and eventsInitialize adds
        // this table to its container; server is set earlier for the same reason, since initialize
        // reads it.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(LAYOUT_USER_LIST_FXML_PATH));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        eventsTableView = EventsManager.createTableView();
        eventsTableView.setMaxHeight(Double.MAX_VALUE);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.info(Globals.STRINGS_BUNDLE.getString("logger_message_cannot_find_fxml"));
            // A missing or broken layout leaves the pane unusable, so the failure propagates from
            // the constructor as an unchecked exception.
            throw new RuntimeException(exception);
        }
    }

    public void setOnUserChosenHandler(Consumer<User> onUserChosenHandler) {
        this.onUserChosenHandler = onUserChosenHandler;
    }

    public Button getBackButton() {
        return backButton;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        createControls();
        setDataToLabels();
        requestUserList();
        userListNetworkManager.requestLoggerState(server.getHost(), server.getPort(), this::setLoggerState);
        userListNetworkManager.requestMaptoolState(server, this::setLoggerMaptoolState);

        searchField.textProperty().addListener((InvalidationListener) observable -> {
            filteredUserList.setPredicate(user -> {
                String searchString = searchField.getText();
                // Matching is case-sensitive on the name and uses the decimal user id, so typing
                // 12 matches id 312.
                return user.getName().contains(searchString)
                        || String.valueOf(user.getUserId()).contains(searchString);
            });
        });

        topHeaderButtonHBox.getChildren().add(backButton);
        // Inserts a spacer at index 1, so toggleBox must already hold at least one child from the
        // layout or add throws IndexOutOfBoundsException.
        toggleBox.getChildren().add(1, new Label("     "));
        userListView.setOnMouseClicked(event -> {
            userListViewHandler(event);
        });

        eventsInitialize();
    }

    /**
     * Builds the filter panel with range pickers, apply and two view toggles, and places the
     * events table; called once from initialize.
     */
    private void eventsInitialize() {
        Label titleLabel = new Label(Globals.STRINGS_BUNDLE.getString("time_range"));
        Label fromLabel = new Label(Globals.STRINGS_BUNDLE.getString("from"));
        Label toLabel = new Label(Globals.STRINGS_BUNDLE.getString("to"));
        eventsDatePickerFrom.setMaxWidth(220);
        eventsDatePickerTo.setMaxWidth(220);

        applyButton = new Button(Globals.STRINGS_BUNDLE.getString("apply"));
        // Presses during a running load reach eventsUpdate and are dropped there.
        applyButton.setOnAction(event -> {
            eventsUpdate();
        });
        applyButton.setAlignment(Pos.CENTER);

        toggleTimeline = new ToggleButton(Globals.STRINGS_BUNDLE.getString("toggleTimeline"));
        toggleTimeline.setSelected(true);
        toggleTimeline.setAlignment(Pos.TOP_RIGHT);
        toggleTimeline.setFocusTraversable(false);
        toggleTimeline.getStyleClass().add("toggleButton");
        toggleTimeline.getStyleClass().add("toggleSelected");
        // Keeps the toggleSelected style class in step with the selection and shows or hides the
        // timeline in the main window's timeline/map panel; this toggle starts selected with the
        // class added, the map toggle starts with neither.
        toggleTimeline.setOnAction(event -> {
            LOGGER.info("toggleTimeline setOnAction:> " + event);
            if (toggleTimeline.isSelected()) {
                toggleTimeline.getStyleClass().add("toggleSelected");
            } else {
                toggleTimeline.getStyleClass().remove("toggleSelected");
            }
            Globals.WINDOW_MANAGER.getMainWindowController().getTimelineMapPanelController().setTimelineVisible(toggleTimeline.isSelected());
        });

        toggleOnMap = new ToggleButton(Globals.STRINGS_BUNDLE.getString("toggleOnMap"));
        toggleOnMap.setSelected(false);
        toggleOnMap.setAlignment(Pos.BASELINE_RIGHT);
        toggleOnMap.setFocusTraversable(false);
        toggleOnMap.getStyleClass().add("toggleButton");
        toggleOnMap.setOnAction(event -> {
            LOGGER.info("toggleOnMap setOnAction:> " + event);
            if (toggleOnMap.isSelected()) {
                toggleOnMap.getStyleClass().add("toggleSelected");
            } else {
                toggleOnMap.getStyleClass().remove("toggleSelected");
            }
            Globals.WINDOW_MANAGER.getMainWindowController().getTimelineMapPanelController().setMapVisible(toggleOnMap.isSelected());
        });

        VBox labelsVBox = new VBox(fromLabel, toLabel);
        labelsVBox.getStyleClass().add("labelsVBox");
        VBox pickersVBox = new VBox(eventsDatePickerFrom, eventsDatePickerTo);
        pickersVBox.getStyleClass().add("pickersVBox");

        Label hSpacer10 = new Label("");
        hSpacer10.setPrefWidth(20);
        hSpacer10.setMaxWidth(20);

        HBox buttonsHBox = new HBox(applyButton, hSpacer10, toggleTimeline, toggleOnMap);
        buttonsHBox.setAlignment(Pos.BASELINE_RIGHT);

        HBox labelsAndPickersHBox = new HBox();
        labelsAndPickersHBox.getStyleClass().add("labelsAndPickersHBox");
        labelsAndPickersHBox.getChildren().add(labelsVBox);
        labelsAndPickersHBox.getChildren().add(pickersVBox);

        VBox titleVBox = new VBox(titleLabel, labelsAndPickersHBox, buttonsHBox);
        titleVBox.setSpacing(4);
        titleVBox.setAlignment(Pos.TOP_LEFT);

        // The preferred height is the primary screen's usable bottom edge, so the table asks for
        // as much vertical space as the screen offers.
        eventsTableView.setPrefHeight(Screen.getPrimary().getVisualBounds().getMaxY());
        eventsTableContainer.getChildren().add(eventsTableView);
        eventsFilterContainer.getChildren().add(titleVBox);

        // Every change to the shared events list, including the clear at the start of each apply,
        // asks the timeline/map panel for a delayed model update.
        dataListener = c -> {
            Globals.WINDOW_MANAGER.getMainWindowController().getTimelineMapPanelController().updateModelAfterDelay();
            LOGGER.info("EventsManager.event: " + c);
        };
        EventsManager.getEventsObservableList().addListener(new WeakListChangeListener<>(dataListener));

        eventsTableView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<EventRow>) c -> {
        });

    }

    /**
     * Called once by the group-call callback and once by the journal callback, on success or
     * error; only the second call clears the group flag. It enables apply only if the individual
     * callback has already finished; otherwise unBlockforIndividual does. Example: the journal
     * answers first and takes the count from 2 to 1, then returns. The group call takes it to 0,
     * and with the individual flag clear, apply comes back.
     */
    private void unBlockforGroup() {
        if (--pendingGroupReads > 0) {
            return;
        }
        readGroupCalls = false;
        if (!readIndividualCalls) {
            Platform.runLater(() -> {
                applyButton.setDisable(false);
            });
        }
    }

    /**
     * Clears the individual flag and enables apply only if both group-side callbacks are done;
     * otherwise the last unBlockforGroup call does it.
     */
    private void unBlockforIndividual() {
        readIndividualCalls = false;
        if (!readGroupCalls) {
            Platform.runLater(() -> {
                applyButton.setDisable(false);
            });
        }
    }

    /**
     * Marks all three requests outstanding before any is sent; the button change is queued on the
     * FX thread.
     */
    private void blockUI() {
        readGroupCalls = true;
        readIndividualCalls = true;
        pendingGroupReads = 2;
        Platform.runLater(() -> {
            applyButton.setDisable(true);
        });
    }

    /**
     * Apply is ignored while either read flag is set. blockUI sets both flags; the group flag is
     * cleared once both the group and journal callbacks have finished, so the button comes back
     * once that flag is cleared, with the individual flag also clear.
     */
    private void eventsUpdate() {

        // The flags and counter are only touched on the FX thread, by this button handler and by
        // the runLater callbacks, so this check and the unblock updates do not interleave.
        if (readGroupCalls || readIndividualCalls) {
            return;
        }

        blockUI();

        // Clearing before the requests start means checkUserList only counts types from this
        // apply.
        receivedData.clear();

        TimelinePanelController timelinePanelController = Globals.WINDOW_MANAGER.getMainWindowController().getTimelineMapPanelController().getTimelinePanelController();
        // The row factory is replaced on each apply, so new rows are built with the current server
        // port and the timeline panel's audio player row.
        eventsTableView.setRowFactory(tableView -> new EventsTableRow(server.getPort(), timelinePanelController.getAudioPlayerRow()));

        eventsDateFrom = eventsDatePickerFrom.getDateTime();
        eventsDateTo = eventsDatePickerTo.getDateTime();

        DateRange dateRange = new DateRange(eventsDateFrom, eventsDateTo);
        DataFilter dataFilter = new DataFilter();
        // The call requests use the server's port as its id, while the journal request below uses
        // the id parsed from the gate auth string.
        dataFilter.setServerId(server.getPort());
        // Emptying the shared list fires dataListener and drops rows of the previous range before
        // the new responses are parsed.
        EventsManager.getEventsObservableList().clear();

        userDataModel.getIndividualCalls(
                dataFilter,
                dateRange,
                (individualCallsJSON, exception) -> Platform.runLater(() -> {
                    LOGGER.info("IndividualCallList process.");
                    // On failure this type is not added to receivedData, so the journal name pass
                    // does not run for this apply, yet the flag is still cleared so apply comes
                    // back.
                    if (exception != null) {
                        LOGGER.severe(String.format("Failed to get Individual calls data. %s", exception.getMessage()));
                        unBlockforIndividual();
                        return;
                    }
                    if (!individualCallsJSON.isEmpty()) {
                        EventsManager.parseIndividualCalls(individualCallsJSON, eventsTableView);
                    }
                    checkUserList(EventRow.TYPE.IndividualCall);
                    unBlockforIndividual();
                })
        );

        Globals.CONNECTION_MANAGER.getGroupCalls(
                dataFilter,
                dateRange,
                Collections.singletonList(CallDataType.All),
                (jsonString, exception) -> Platform.runLater(() -> {
                    LOGGER.info("GroupCallList process.");
                    if (exception != null) {
                        LOGGER.severe(String.format("Failed to get Group calls data. %s", exception.getMessage()));
                        unBlockforGroup();
                        return;
                    }
                    // A null or empty response, or one without group_calls, adds no rows but still
                    // counts as GroupCall received.
                    if (jsonString != null && !jsonString.isEmpty()) {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        if (jsonObject.has("group_calls")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("group_calls");
                            EventsManager.parseGroupCallsJSON(jsonArray, eventsTableView);
                        }
                    }
                    checkUserList(EventRow.TYPE.GroupCall);
                    unBlockforGroup();
                })
        );

        Integer serverIdFromGateAuthString = UserDataUtils.getServerIdFromGateAuthString(server.getGateAuth());

        DataFilter journalDataFilter = new DataFilter();
        journalDataFilter.setServerId(serverIdFromGateAuthString);

        Globals.CONNECTION_MANAGER.getJournalList(
                journalDataFilter,
                dateRange,
                (jsonString, exception) -> Platform.runLater(() -> {
                    if (exception != null) {
                        LOGGER.severe(String.format("Failed to get Journal calls data. %s", exception.getMessage()));
                        // The journal callback shares the group counter, so its error path also
                        // counts down pendingGroupReads.
                        unBlockforGroup();
                        return;
                    }
                    if (jsonString != null && !jsonString.isEmpty()) {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        // Unlike the group branch, entries is read without a has check; org.json
                        // throws JSONException when the key is absent.
                        JSONArray jsonArray = jsonObject.getJSONArray("entries");
                        EventsManager.parseJournalEvents(jsonArray, eventsTableView);
                    }
                    checkUserList(EventRow.TYPE.JournalRecord);
                    unBlockforGroup();
                })
        );


    }

    /**
     * Records the finished type. Once IndividualCall, GroupCall and JournalRecord have all arrived
     * for this apply, it builds an id-to-name map from the call rows and copies the names onto
     * journal rows.
     */
    private void checkUserList(EventRow.TYPE loadDone) {
        receivedData.add(loadDone);

        // Widths are reset on every call; indexes 0 and 2 require the table from EventsManager to
        // have at least three columns.
        eventsTableView.getColumns().get(0).setPrefWidth(120);
        eventsTableView.getColumns().get(2).setPrefWidth(100);

        Map<Integer,String> users = new HashMap<>();

        // The size reaches 3 only after all three callbacks succeed, since each adds a different
        // type and the set ignores repeats.
        if (receivedData.size() >= 3) {
            // An individual call gives its sender and its user, a group call every listener, and
            // an emergency call its sender; a later row overwrites an earlier name for the same
            // id.
            EventsManager.getEventsObservableList().forEach(row -> {
                if (row.getPureType() == EventRow.TYPE.IndividualCall) {
                    users.put(row.getIndividualCall().getSenderId(), row.getIndividualCall().getSenderName());
                    users.put(row.getIndividualCall().getUserId(), row.getIndividualCall().getUserName());
                } else if (row.getPureType() == EventRow.TYPE.GroupCall) {
                    for (PTTSession user : row.getGroupCall().getListeners()) {
                        users.put(user.getUserId(), user.getUserName());
                    }
                } else if (row.getPureType() == EventRow.TYPE.EmergencyCall) {
                    users.put(row.getEmergencyCall().getSenderId(), row.getEmergencyCall().getSenderName());
                }
            });
            EventsManager.getEventsObservableList().forEach(row -> {
                if (row.getPureType() == EventRow.TYPE.JournalRecord) {
                    String user =users.get(row.getJournalRecord().getUserId());
                    // A journal row whose user id has no name, or only whitespace, gets an empty
                    // name rather than keeping an older one.
                    if (user != null && user.trim().length()>0) {
                        row.getJournalRecord().setUserName(user);
                    } else {
                        row.getJournalRecord().setUserName("");
                    }
                }

            });
            // The timeline model is refreshed directly here, in addition to the delayed update
            // dataListener requests.
            Globals.WINDOW_MANAGER.getMainWindowController().getTimelineMapPanelController().getTimelinePanel().updateModel();
        }

    }

    public TableView<EventRow> getEventsTableView() {
        return eventsTableView;
    }

    @FXML
    void onByUsersTabSelect(Event e) {
        final Tab target = (Tab) e.getTarget();
        // Selection-change events fire both for the tab losing and for the tab gaining selection,
        // so only the newly selected tab acts. Nothing opens until the main window and its user
        // panel controller both exist; the user panel then opens for this server with no user.
        if (target.isSelected()) {
            final MainWindowController mainWindowController = Globals.WINDOW_MANAGER.getMainWindowController();
            if (mainWindowController != null) {
                final UserPanelController userPanelController = mainWindowController.getUserPanelController();
                if (userPanelController != null) {
                    Platform.runLater(() -> Globals.WINDOW_MANAGER.showUserPanel(server, null));
                }
            }
        }

    }

    @FXML
    void onByEventsTabSelect(Event e) {
        final Tab target = (Tab) e.getTarget();
        if (target.isSelected()) {
            final MainWindowController mainWindowController = Globals.WINDOW_MANAGER.getMainWindowController();
            if (mainWindowController != null) {
                final UserPanelController userPanelController = mainWindowController.getUserPanelController();
                if (userPanelController != null) {
                    // Opens the timeline/map panel for this server under the same conditions as
                    // the users tab.
                    Platform.runLater(() -> Globals.WINDOW_MANAGER.showTimelineMapPanel(server));
                }
            }
        }

    }

    /**
     * A click on a cell opens the selected user only if the cell has text, which leaves empty
     * filler rows inert. A click on the text node inside a cell passes the selection as is, which
     * is null when nothing is selected.
     */
    private void userListViewHandler(MouseEvent event) {
        User selectedUser = userListView.getSelectionModel().getSelectedItem();
        if (event.getPickResult().getIntersectedNode() instanceof UserListCell) {
            UserListCell userListCell = (UserListCell) event.getPickResult().getIntersectedNode();
            if (selectedUser != null && !"".equals(userListCell.getText())) {
                onUserChosenHandler.accept(selectedUser);
            }
        } else if (event.getPickResult().getIntersectedNode() instanceof LabeledText) {
            onUserChosenHandler.accept(selectedUser);
        }
    }

    /**
     * Looks at direct children only, not deeper descendants, and returns the first child whose id
     * equals wanted, or null.
     */
    private Node getChildNodeById(Pane main, String wanted) {
        ObservableList<Node> nodes = main.getChildren();
        for (int i = 0; i < nodes.size(); i++) {
            if (wanted.equals(nodes.get(i).getId())) {
                return nodes.get(i);
            }
        }
        return null;
    }

    /**
     * Walks from this pane's grandparent to its contentPane child, then to that child's
     * mainUserDataStackPane child. The grandparent must be a Pane and contentPane a BorderPane, or
     * the casts throw ClassCastException; a missing parent or id yields null.
     */
    private UserPanelController getActualUserPanelController() {
        if (this.getParent() == null || this.getParent().getParent() == null) {
            return null;
        }
        Node mainWindowController = getChildNodeById((Pane) this.getParent().getParent(), "contentPane");
        if (mainWindowController == null) {
            return null;
        }
        Node userPanelController = getChildNodeById((BorderPane) mainWindowController, "mainUserDataStackPane");
        return userPanelController instanceof UserPanelController ? ((UserPanelController) userPanelController) : null;
    }

    public void updateGPSTabStateIcon(boolean isRecording) {
        // Does nothing when no user panel is found; the same holds for updateTabStateIcon.
        UserPanelController userPanelController = getActualUserPanelController();
        if (userPanelController != null) {
            userPanelController.updateGPSTabIcon(isRecording);
        }
    }

    public void updateTabStateIcon(boolean isRecording) {
        UserPanelController userPanelController = getActualUserPanelController();
        if (userPanelController != null) {
            userPanelController.updateTabIcon(isRecording);
        }
    }

    private void checkExpectedLoggerState(int expectedState, String response, Exception exception) {
        // Errors return silently. State 1 never warns, and any other state that differs from
        // expectedState does; a missing recording_state counts as 0, so with expected 2 such a
        // response warns.
        if (exception != null) return;

        JSONObject loggerStateObject = new JSONObject(response).getJSONObject("logger_state");

        int loggerState = 0;
        if (loggerStateObject.has("recording_state")) {
            loggerState = loggerStateObject.getInt("recording_state");
        }

        if (loggerState != expectedState && loggerState != 1) {
            Globals.NOTIFICATION_MANAGER.warning(Globals.NOTIFICATION_BUNDLE.getString("logger_state_not_changed"));
        }
    }

    private void setLoggerState(String value, Exception exception) {
        setLoggerRecorderState(value, exception);
    }

    private void setLoggerMaptoolState(String value, Exception exception) {
        // Only a null exception reaches the three-argument overload; failures are reported here as
        // an error notification instead.
        if(exception == null) {
            setLoggerMaptoolState(value, exception, false);
        } else {
            Globals.NOTIFICATION_MANAGER.error(Globals.NOTIFICATION_BUNDLE.getString("unable_get_status"), exception.getMessage());
        }
    }

    /**
     * When exception is set, logs it, shows an error notification naming action and returns true;
     * callers return on true before parsing the response.
     */
    private boolean hasEmergency(Exception exception, String action) {

        if (exception != null) {
            LOGGER.severe(String.format("Failed to " + action + ". %s", exception.getMessage()));
            Globals.NOTIFICATION_MANAGER.error(
                    String.format(Globals.NOTIFICATION_BUNDLE.getString("unable_operation"), action),
                    exception.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Maps recording_state to the server flag and label. 1 means recording with HISTORY ONLY, and
     * 2 means recording WITH AUDIO. Any other value, including a missing key read as 0, means not
     * recording and OFF.
     */
    private void setLoggerRecorderState(String value, Exception exception) {

        if (hasEmergency(exception, "get user data from server")) return;

        JSONObject loggerStateObject = new JSONObject(value).getJSONObject("logger_state");

        int loggerState = 0;
        if (loggerStateObject.has("recording_state")) {
            loggerState = loggerStateObject.getInt("recording_state");
        }

        LOGGER.info(String.format("Recorder status is %d.", loggerState));

        if (loggerState == 1) {
            server.setRecording(true);
            updateRecordingText("HISTORY ONLY");
        } else if (loggerState == 2) {
            server.setRecording(true);
            updateRecordingText("WITH AUDIO");
        } else {
            server.setRecording(false);
            updateRecordingText("OFF");
        }

    }

    private void setLoggerMaptoolState(String value, Exception exception, boolean activating) {

        if (hasEmergency(exception, "get user data from server")) return;

        JSONObject loggerStateObject = new JSONObject(value);

        // getBoolean throws JSONException when value is missing or is not a boolean.
        boolean loggerState = loggerStateObject.getBoolean("value");

        LOGGER.info(String.format("Maptool record status is %s.", loggerState));

        if (loggerState) {
            server.setRecordingGPS(true);
            updateMaptoolText("ON");
        } else {
            server.setRecordingGPS(false);
            updateMaptoolText("OFF");
        }

    }

    private void requestUserList() {

        UserListModel userListModel = new UserListModel();

        // On failure the close handler runs directly in the callback. On success SuperUser is
        // removed there, and the list is handed to the view on the FX thread.
        userListModel.getUserList(server, DateRange.EMPTY, (result, exception) -> {

            if (exception != null) {
                LOGGER.severe(String.format("Failed to get user data from server. %s", exception.getMessage()));
                closeRequestHandler.run();
                return;
            }
            findAndDeleteSuperUser(result);
            Platform.runLater(() -> setDataToUserListView(result));
        });
    }

    /**
     * Sorts with UserComparator and copies each user into the service user manager when that
     * manager is a NorvivexServiceManager. It then shows a fresh FilteredList over the sorted
     * list. The new wrapper starts with no predicate, so text already in the search field filters
     * it only after the next edit.
     */
    private void setDataToUserListView(ObservableList<User> result) {
        Collections.sort(result, comparatorUserByName);

        result.forEach(user -> {
            // Users are copied to the service's user manager only when it is a
            // NorvivexServiceManager.
            if (norvivex.Globals.SERVICE.getUserManager() instanceof NorvivexServiceManager) {
                norvivex.model.User norvivexUser = new norvivex.model.User();
                norvivexUser.setId(user.getUserId());
                norvivexUser.setName(user.getName());
                ((NorvivexServiceManager) norvivex.Globals.SERVICE.getUserManager()).addUser(norvivexUser);
            }
        });

        filteredUserList = new FilteredList(result);
        userListView.setItems(filteredUserList);
        userListView.setCellFactory(listView -> new UserListCell());
    }

    private void createControls() {
        // Must run before initialize adds backButton to the header.
        backButton = ButtonFactory.createSVGButton(Globals.VALUES_BUNDLE.getString("icon_back"), "backButton", Color.web("#FFFFFF"));
    }

    private void setDataToLabels() {
        serverNameLabel.setText(String.format("%s: %s", Globals.STRINGS_BUNDLE.getString("label_server_host"), server.getHost()));
        portLabel.setText(String.format("%s: %s", Globals.STRINGS_BUNDLE.getString("label_server_port"), server.getPort()));
    }

    /**
     * Names are compared exactly and case-sensitively; if several users are named SuperUser, only
     * the last one is removed. -1 marks not found. Returns whether a user was removed.
     */
    private Boolean findAndDeleteSuperUser(ObservableList<User> userObservableList) {

        int userId = -1;
        User superUser = null;

        for (User user : userObservableList) {
            if (user.getName().equals("SuperUser")) {
                userId = user.getUserId();
                superUser = user;
            }
        }
        if (userId != -1) {
            userObservableList.remove(superUser);
            LOGGER.warning("Super User was deleted from list");
            return true;
        }
        return false;
    }

    public void updateRecordingText(String inputString) {
        // Both text setters queue the change on the FX thread, so network callbacks can call them
        // from any thread.
        Platform.runLater(() -> callLabel.setText(inputString));
    }

    public void updateMaptoolText(String inputString) {
        Platform.runLater(() -> maptoolValue.setText(inputString));
    }

    public int getServerPort() {
        return server.getPort();
    }

}
