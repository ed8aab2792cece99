/*
 * Fetches one user's channel changes from the server for a date range and shows them in a
 * filterable, sortable table with export. The constructor loads the FXML with this pane as root
 * and controller, and that load calls initialize. initialize builds the table, filter accordion
 * and export bar, then calls update. update shows a loading overlay, requests Channel data, and on
 * the JavaFX thread removes the overlay, parses the JSON into rows and replaces
 * dataObservableList. onDateRangeChanged runs update again. The accept button wraps that list in
 * filtered and sorted views, while export always reads the full list.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.channel;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.ChannelChange;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.export.ExportHView;
import com.norvivex.recorder.export.ExportManager;
import com.norvivex.recorder.gui.TableViewFactory;
import com.norvivex.recorder.gui.commons.BlockLayer;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.gui.date.DateRangeListener;
import com.norvivex.recorder.gui.filters.Filter;
import com.norvivex.recorder.gui.filters.FilterView;
import com.norvivex.recorder.models.UserDataModel;
import com.norvivex.recorder.network.operations.users.data.UserDataType;
import com.norvivex.recorder.utils.FilterUtils;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelTabController extends StackPane implements Initializable, DateRangeListener {

    private static final String LAYOUT_USER_CHANNEL_CHANGES_TAB_FXML = "/layout/UserChannelChangesTab.fxml";

    private static final Logger LOGGER = Logger.getLogger(ChannelTabController.class.getName());

    private final ChannelColumnFactory columnFactory;

    private TableView<ChannelChange> tableView;
    /**
     * Backing list for the table. Each fetch replaces its contents with setAll or clear, and the
     * filtered and sorted views built on accept wrap it, so they follow those changes.
     */
    private ObservableList<ChannelChange> dataObservableList;
    private UserDataModel userDataModel;
    private FilterView filterView;
    private Server server;
    private User user;
    private ExportManager exportManager;
    /**
     * Non-null only while the loading overlay is shown; blockUI and unblockUI use it as the flag
     * that stops the overlay being added or removed twice.
     */
    private BlockLayer blockLayer;
    private DateRange dateRange;

    /**
     * Every field is set before load, because load calls initialize, and initialize through update
     * reads filterView, dataObservableList, server, user and dateRange.
     */
    public ChannelTabController(Server server, User user, DateRange dateRange) {
        this.userDataModel = new UserDataModel();
        this.columnFactory = new ChannelColumnFactory();
        this.filterView = new FilterView();
        this.server = server;
        this.user = user;
        this.dateRange = dateRange;
        this.dataObservableList = FXCollections.observableList(new ArrayList<>());
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(LAYOUT_USER_CHANNEL_CHANGES_TAB_FXML));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.info(Globals.STRINGS_BUNDLE.getString("logger_message_cannot_find_fxml"));
            // A missing or unreadable layout makes construction fail, so no half-built tab is
            // returned.
            throw new RuntimeException(exception);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.exportManager = new ExportManager();
        this.tableView = TableViewFactory.createTable(Globals.VALUES_BUNDLE.getString("user_channel_id_column_name"),
                Globals.VALUES_BUNDLE.getString("user_channel_name_column_name"),
                Globals.VALUES_BUNDLE.getString("user_time_column_name"));
        this.tableView = createTableView();
        tableView.setItems(dataObservableList);
        Accordion accordion = filterView.createFilterAccordion(tableView);
        // The accept handler builds a new filter and sort chain over dataObservableList on each
        // click.
        handleAcceptButton(filterView.getAcceptButton());
        ExportHView exportView = exportManager.getExportHView();
        exportView.setExportAction(this::handleExportButton);
        VBox vBox = new VBox(accordion, tableView);
        VBox.setVgrow(vBox, Priority.ALWAYS);

        getChildren().addAll(vBox, exportView);
        // Runs after the content is added, so the loading overlay is placed above it.
        update();
    }

    @Override
    public void onDateRangeChanged(DateRange dateRange) {
        // The new range is kept so that later fetches use it as well.
        this.dateRange = dateRange;
        update();
    }

    /**
     * Only the Channel data type is requested. Scene changes in the callback are posted with
     * Platform.runLater, so they happen on the JavaFX thread whatever thread delivers the reply.
     */
    private void update() {
        List<UserDataType> includedData = new ArrayList<>();
        includedData.add(UserDataType.Channel);

        blockUI();
        userDataModel.getUserData(server, user, includedData, dateRange, (resultJSONArray, exception) -> {
            Platform.runLater(() -> {
                // The overlay is removed first, so it goes away on every outcome: error, empty
                // result, parse failure or success.
                unblockUI();
                // On a failed request the previous rows and the state of the export buttons are
                // left as they were.
                if (exception != null) {
                    LOGGER.severe(String.format("Failed to get user data from server. %s", exception.getMessage()));
                    Globals.NOTIFICATION_MANAGER.error(Globals.NOTIFICATION_BUNDLE.getString("get_simple_user_list"), exception);

                    return;
                }

                // An empty result clears the rows shown for the previous range.
                if (resultJSONArray.isEmpty()) {
                    dataObservableList.clear();
                    exportManager.getExportHView().disableExportButtons(true);
                    return;
                }

                // createChannelList runs before setAll, so a bad timestamp leaves the list
                // unchanged until the catch clears it and disables export again.
                try {
                    exportManager.getExportHView().disableExportButtons(false);
                    dataObservableList.setAll(createChannelList(resultJSONArray));
                    tableView.layout();
                    // Applies the current sort order to the new rows.
                    tableView.sort();
                } catch (ParseException e) {
                    LOGGER.severe(String.format("Failed to get user data from server. %s", e.getMessage()));
                    dataObservableList.clear();
                    exportManager.getExportHView().disableExportButtons(true);
                    Globals.NOTIFICATION_MANAGER.error(Globals.NOTIFICATION_BUNDLE.getString("get_simple_user_list"), e);
                }
            });
            // Called outside runLater, but setupSortType posts its own task, which is queued after
            // the update task just above.
            setupSortType();
        });
    }

    private void handleExportButton() {
        // Export reads dataObservableList, so it holds every fetched row even while a filter hides
        // some of them.
        exportManager.createChannelExport(dataObservableList);
        // getScene must be non-null here, so the tab has to be shown in a window before export
        // runs.
        exportManager.show(getScene().getWindow());
    }

    private TableView<ChannelChange> createTableView() {
        TableView<ChannelChange> table = new TableView<>();
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        VBox.setVgrow(table, Priority.ALWAYS);
        table.setId("tableView");
        // The order id, name, time is what setupSortType relies on when it takes index 2.
        table.getColumns().addAll(columnFactory.createIdColumn(), columnFactory.createNameColumn(), columnFactory.createTimeColumn());

        return table;
    }

    /**
     * Makes newest-first by time the default sort, but only when the user has not already chosen a
     * sort column, so refetches keep a sort the user picked.
     */
    private void setupSortType() {
        Platform.runLater(() -> {
            TableColumn timeColumn = tableView.getColumns().get(2);
            if (!tableView.getSortOrder().isEmpty()) {
                return;
            }
            timeColumn.setSortType(TableColumn.SortType.DESCENDING);
            tableView.getSortOrder().add(timeColumn);
        });

    }

    private void handleAcceptButton(Button acceptButton) {
        acceptButton.setOnAction(event -> {
            FilteredList<ChannelChange> dataFilteredList = new FilteredList<>(dataObservableList);
            // With no filters the chain is a FilteredList without a predicate, so every row
            // passes, wrapped in a SortedList.
            if (filterView.getFilterList().isEmpty()) {
                SortedList<ChannelChange> dataSortedList = new SortedList<>(dataFilteredList);
                // The SortedList's comparator follows the table's, so clicking a column header
                // still sorts the displayed view.
                dataSortedList.comparatorProperty().bind(tableView.comparatorProperty());
                tableView.setItems(dataSortedList);
            } else {
                // Each filter sets a predicate on the current FilteredList, which is then wrapped
                // in a SortedList and a new FilteredList for the next filter. With filters A and B
                // the table ends on a SortedList that holds only rows passing A and then B.
                for (Filter filter : filterView.getFilterList()) {
                    SortedList<ChannelChange> dataSortedList = new SortedList<>(dataFilteredList);
                    dataFilteredList.setPredicate(data -> FilterUtils.checkTest(filter, data));
                    dataSortedList.comparatorProperty().bind(tableView.comparatorProperty());
                    dataFilteredList = new FilteredList<>(dataSortedList);
                    tableView.setItems(dataSortedList);
                }
            }
            tableView.sort();
        });
    }

    /**
     * Each array element must hold a "channel" object with a numeric id and a name, plus an
     * "on_changed" timestamp. A missing key throws org.json's unchecked JSONException rather than
     * ParseException.
     */
    private List<ChannelChange> createChannelList(String inputJSON) throws ParseException {
        JSONArray jsonArray = new JSONArray(inputJSON);
        List<ChannelChange> channelChangeObservableList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject gpsJSON = jsonArray.getJSONObject(i);
            ChannelChange channelChange = new ChannelChange();
            channelChange.setId(gpsJSON.getJSONObject("channel").getLong("id"));
            channelChange.setName(gpsJSON.getJSONObject("channel").getString("name"));
            // The pattern expects milliseconds and a zone offset, such as +02:00 or Z. A timestamp
            // without milliseconds fails with ParseException.
            channelChange.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(gpsJSON.getString("on_changed")));

            channelChangeObservableList.add(channelChange);
        }
        return channelChangeObservableList;
    }

    /**
     * Synchronized and guarded by the null check, so repeated calls while loading add only one
     * overlay. The table is disabled while the overlay is shown.
     */
    private synchronized void blockUI() {
        if (blockLayer != null)
            return;

        tableView.setDisable(true);
        blockLayer = new BlockLayer(Globals.STRINGS_BUNDLE.getString("loading"));
        getChildren().add(blockLayer);
    }

    /**
     * Does nothing when no overlay is shown; otherwise it re-enables the table and drops the
     * overlay reference so the next blockUI can add one.
     */
    private synchronized void unblockUI() {
        if (blockLayer == null)
            return;

        tableView.setDisable(false);
        getChildren().remove(blockLayer);
        blockLayer = null;
    }
}
