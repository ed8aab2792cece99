package com.norvivex.recorder.gui.controllers.userdata.tabs.individual_call;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.IndividualCall;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.export.ExportHView;
import com.norvivex.recorder.export.ExportManager;
import com.norvivex.recorder.gui.commons.BlockLayer;
import com.norvivex.recorder.gui.controllers.userdata.tabs.AudioPlayerRow;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.gui.date.DateRangeListener;
import com.norvivex.recorder.gui.filters.Filter;
import com.norvivex.recorder.gui.filters.FilterView;
import com.norvivex.recorder.models.UserDataModel;
import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.utils.FilterUtils;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Accordion;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <code>IndividualCallTabController</code> is a controller class for <code>UserIndividualCallTab.fxml</code>.
 */
public class IndividualCallTabController extends StackPane implements Initializable, DateRangeListener {

    /**
     * <code>UserIndividualCallTab.fxml</code> file path.
     */
    private static final String LAYOUT_IND_CALL_TABLE_VIEW_FXML_PATH = "/layout/UserIndividualCallTab.fxml";

    /**
     * Individual call logger.
     */
    private static final Logger LOGGER = Logger.getLogger(IndividualCallTabController.class.getName());

    /**
     * Factory that constructs columns for table.
     */
    private final IndividualCallColumnFactory columnFactory = new IndividualCallColumnFactory();

    /**
     * Table with individual calls records.
     */
    private TableView<IndividualCall> tableView;

    /**
     * Table data model.
     */
    private ObservableList<IndividualCall> dataObservableList;

    /**
     * Model that requests server's data.
     */
    private UserDataModel userDataModel;

    /**
     * Filter View class.
     */
    private FilterView filterView;

    /**
     * Player row for playing records in table.
     */
    private AudioPlayerRow audioPlayerRow;

    /**
     * Port of server data received.
     */
    private int serverPort;

    /**
     * Selected user.
     */
    private User user;

    /**
     * Tab to export selected records.
     */
    private ExportManager exportManager;

    /**
     * Blocker for active interaction.
     */
    private BlockLayer blockLayer;

    /**
     * Date range value changes.
     */
    private DateRange dateRange;

    /**
     * Create <code>IndividualCallTabController</code>.
     *
     * @param server selected server.
     * @param user selected user.
     * @param dateRange date range.
     */
    public IndividualCallTabController(Server server, User user, DateRange dateRange) {
        this.userDataModel = new UserDataModel();
        this.filterView = new FilterView();
        this.audioPlayerRow = new AudioPlayerRow();

        // Only the port is kept from the server. It is sent as the server id in every data
        // request.
        this.serverPort = server.getPort();
        this.user = user;
        this.dateRange = dateRange;
        this.dataObservableList = FXCollections.observableList(new ArrayList<>());

        // Loading with this as root and controller calls initialize() during load(), so the fields
        // above must be assigned first.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(LAYOUT_IND_CALL_TABLE_VIEW_FXML_PATH));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.severe("Failed to load FXML file");
            // Rethrown so that construction fails instead of returning an empty pane.
            throw new RuntimeException(exception);
        }
    }

    /**
     * Initialize individual calls user tab.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.exportManager = new ExportManager();

        // The table must exist before update(), because blockUI() disables it. The exportManager
        // above must exist before the request's callback runs.
        this.tableView = createTableView();

        DataFilter dataFilter = new DataFilter();
        dataFilter.setServerId(serverPort);

        Accordion accordion = filterView.createFilterAccordion(tableView);

        filterView.getAcceptButton().setOnAction(event -> acceptFilter());

        Parent audioPlayerPanel = audioPlayerRow.createAudioPlayerRow();

        ExportHView exportView = exportManager.getExportHView();
        exportView.setExportAction(this::handleExportButton);

        VBox vBox = new VBox(accordion, tableView, audioPlayerPanel);
        VBox.setVgrow(vBox, Priority.ALWAYS);

        getChildren().addAll(vBox, exportView);
        update();
    }

    /**
     * Callback initiated when date range is changed.
     */
    @Override
    public void onDateRangeChanged(DateRange dateRange) {
        this.dateRange = dateRange;
        update();
    }

    /**
     * Update data based on new range that retrieved from server.
     */
    private void update() {
        // Update table with new data
        DataFilter dataFilter = new DataFilter();
        dataFilter.setServerId(serverPort);
        dataFilter.setUserId(user.getUserId());

        blockUI();
        userDataModel.getIndividualCalls(dataFilter, dateRange, (individualCallsJSON, exception) -> {
            // The data callback may arrive off the FX thread, so all UI work is moved onto it.
            Platform.runLater(() -> {
                // Unblocked before the error check, so a failed request never leaves the UI
                // locked.
                unblockUI();

                if (exception != null) {
                    LOGGER.severe(String.format("Failed to get individual calls data. %s", exception.getMessage()));
                    return;
                }

                // An empty response clears the rows from the previous range and disables export.
                if (!individualCallsJSON.isEmpty()) {
                    parseIndividualCalls(individualCallsJSON);

                    exportManager.getExportHView().disableExportButtons(false);
                    setupSortType();
                } else {
                    dataObservableList.clear();
                    exportManager.getExportHView().disableExportButtons(true);
                }
            });
        });
    }

    /**
     * Handle export button.
     */
    private void handleExportButton() {
        // Exports every loaded row in dataObservableList, not only the rows the current filters
        // show.
        this.exportManager.createIndividualCallExport(dataObservableList);
        this.exportManager.show(getScene().getWindow());
    }

    /**
     * Creates full <code>TableView</code>.
     *
     * @return constructed <code>TableView</code>.
     */
    private TableView<IndividualCall> createTableView() {
        TableView<IndividualCall> table = new TableView<>();
        // Columns are shrunk to fit the table width instead of scrolling sideways.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        VBox.setVgrow(table, Priority.ALWAYS);
        table.setId("tableView");

        table.getColumns().addAll(
                columnFactory.createIdColumn(),
                columnFactory.createSenderIdColumn(),
                columnFactory.createSenderNameColumn(),
                columnFactory.createSenderAliasColumn(),
                columnFactory.createUserIdColumn(),
                columnFactory.createUserNameColumn(),
                columnFactory.createUserAliasColumn(),
                columnFactory.createDirectionColumn(),
                columnFactory.createTimeColumn(),
                columnFactory.createMissedColumn(),
                columnFactory.createLengthColumn());

        return table;
    }

    /**
     * Setup sort type.
     */
    private void setupSortType() {
        // Deferred to a later FX pulse, so it runs after the items have been set in the current
        // pass.
        Platform.runLater(() -> {
            // Index 8 is the time column only as long as createTableView keeps its current column
            // order.
            TableColumn timeColumn = tableView.getColumns().get(8);
            if (tableView.getSortOrder().isEmpty()) {
                timeColumn.setSortType(TableColumn.SortType.DESCENDING);
                tableView.getSortOrder().add(timeColumn);
            }
        });
    }

    /**
     * Parse JSON string with individual calls and refresh data.
     *
     * @param individualCallsJSON JSON string with individual calls data.
     */
    private void parseIndividualCalls(String individualCallsJSON) {
        List<IndividualCall> individualCalls = new ArrayList<>();
        // Only ParseException is caught per row. A malformed array or a missing required key
        // raises org.json's unchecked JSONException, which leaves this method before the list is
        // replaced.
        JSONArray jsonArray = new JSONArray(individualCallsJSON);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            try {
                IndividualCall individualCall = buildIndividualCallFromJSON(jsonObject);
                individualCalls.add(individualCall);
            } catch (ParseException exception) {
                LOGGER.severe(exception.getMessage());
            }
        }
        // Every row shares the single audioPlayerRow, so clicking any row loads its track into the
        // same player.
        tableView.setRowFactory(table -> new IndividualCallTableRow(serverPort, audioPlayerRow));
        // setAll replaces the contents in place, so lists already wrapping dataObservableList see
        // the new data.
        dataObservableList.setAll(individualCalls);
        // This shows the unfiltered list again, and the filters apply only after they are accepted
        // once more.
        tableView.setItems(dataObservableList);
    }

    /**
     * Parse JSON object to <code>IndividualCall</code>
     *
     * @param jsonObject JSON object with individual calls.
     * @return constructed <code>IndividualCall</code> object.
     */
    private IndividualCall buildIndividualCallFromJSON(JSONObject jsonObject) throws ParseException {
        IndividualCall call = new IndividualCall();
        call.setId(jsonObject.getInt("call_id"));
        call.setUserId(jsonObject.getJSONObject("user").getInt("id"));
        if (jsonObject.getJSONObject("user").has("name")) {
            call.setUserName(jsonObject.getJSONObject("user").getString("name"));
        }
        if (jsonObject.getJSONObject("user").has("alias")) {
            call.setUserAlias(jsonObject.getJSONObject("user").getString("alias"));
        }
        call.setMissed(jsonObject.optBoolean("missed"));
        long recordLength = jsonObject.getLong("length");
        call.setLength(recordLength);
        call.setServerId(jsonObject.getInt("server_id"));
        call.setSenderId(jsonObject.getJSONObject("sender").getInt("id"));
        if (jsonObject.getJSONObject("sender").has("name")) {
            call.setSenderName(jsonObject.getJSONObject("sender").getString("name"));
        }
        if (jsonObject.getJSONObject("sender").has("alias")) {
            call.setSenderAlias(jsonObject.getJSONObject("sender").getString("alias"));
        }
        // The pattern needs milliseconds and an offset; XXX accepts "Z" or "+02:00". A value
        // without the ".SSS" part throws ParseException, and that row is skipped. A new formatter
        // per call avoids sharing the non-thread-safe SimpleDateFormat.
        call.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(jsonObject.getString("begin")));
        // Outgoing when the selected user sent the call, incoming otherwise.
        String direction = call.getSenderId() == user.getUserId() ? "outgoing" : "incoming";
        call.setDirection(direction);
        return call;
    }

    /**
     * Filter data.
     */
    private void acceptFilter() {
        // 1. Wrap observable list in a filtered list
        FilteredList<IndividualCall> dataFilteredList = new FilteredList<>(dataObservableList);

        // With no filters, every row is shown.
        if (filterView.getFilterList().isEmpty()) {
            // 4. empty list of filters, wrap filteredList in a SortedList
            SortedList<IndividualCall> dataSortedList = new SortedList<>(dataFilteredList);
            dataSortedList.comparatorProperty().bind(tableView.comparatorProperty());
            // 3.6 set the table items to be the new SortedList
            tableView.setItems(dataSortedList);
        } else {
            // 3. List of filters is not empty
            for (Filter filter : filterView.getFilterList()) {
                // 3.4. Wrap the current list in a SortedList
                SortedList<IndividualCall> dataSortedList = new SortedList<>(dataFilteredList);
                // 3.1. Apply Predicate to filter items
                dataFilteredList.setPredicate(data -> FilterUtils.checkTest(filter, data));
                // 3.2. Set Comparator to be SortedList's comparator
                dataSortedList.comparatorProperty().bind(tableView.comparatorProperty());
                // 3.3. Prepare list for next Filter
                dataFilteredList = new FilteredList<>(dataSortedList);
                // 3.5. set the table items to be the new SortedList
                tableView.setItems(dataSortedList);
            }
        }
        // Reapplies the table's current sort order to the newly set items.
        tableView.sort();
    }

    /**
     * Block current UI and add <code>BlockLayer</code>.
     */
    private synchronized void blockUI() {
        // The layer is shown exactly while blockLayer is non-null, so overlapping requests add
        // only one layer.
        if (Objects.nonNull(blockLayer)) {
            return;
        }
        tableView.setDisable(true);
        blockLayer = new BlockLayer(Globals.STRINGS_BUNDLE.getString("loading"));
        getChildren().add(blockLayer);
    }

    /**
     * Unblock current UI and remove <code>BlockLayer</code>.
     */
    private synchronized void unblockUI() {
        // Safe to call repeatedly. Only the first call after blockUI() removes the layer.
        if (Objects.isNull(blockLayer)) {
            return;
        }
        tableView.setDisable(false);
        getChildren().remove(blockLayer);
        blockLayer = null;
    }
}
