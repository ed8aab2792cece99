/*
 * Shows the current user's emergency calls on one server in a filterable, sortable table with an
 * export bar. update() fetches calls for the current date range, blocks the panel while the
 * request is pending, and refills dataObservableList on the FX thread. That list feeds the table,
 * the export and any filtered view; acceptFilter wraps it in filtered and sorted lists, so later
 * reloads still pass through the chosen filters. A date range change reruns update().
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.emergency;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.EmergencyCall;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.export.ExportHView;
import com.norvivex.recorder.export.ExportManager;
import com.norvivex.recorder.gui.commons.BlockLayer;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.gui.date.DateRangeListener;
import com.norvivex.recorder.gui.filters.Filter;
import com.norvivex.recorder.gui.filters.FilterView;
import com.norvivex.recorder.network.data.EmergencyCallFilter;
import com.norvivex.recorder.network.operations.emergency.data.EmergencyCallDataType;
import com.norvivex.recorder.utils.FilterUtils;
import com.norvivex.recorder.utils.UserDataUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.Accordion;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Controller that controls emergency call panel.
 */
public class EmergencyCallsController extends StackPane implements DateRangeListener {
    private static final Logger LOGGER = Logger.getLogger(EmergencyCallsController.class.getName());

    final private int serverPort;
    final private User user;

    final private TableView<EmergencyCall> tableView;
    final private FilterView filterView;
    /**
     * Holds the rows from the last load; the table shows it directly or through the lists built in
     * acceptFilter.
     */
    final private ObservableList<EmergencyCall> dataObservableList = FXCollections.observableArrayList();

    private EmergencyCallColumnFactory columnFactory = new EmergencyCallColumnFactoryImpl();
    private ExportManager exportManager;
    /**
     * Non-null exactly while the loading overlay is shown; blockUI and unblockUI use it as the
     * flag that stops them adding or removing the overlay twice.
     */
    private BlockLayer blockLayer;
    private DateRange dateRange;

    /**
     * Constructs EmergencyCallsController.
     * @param serverPort server dictionary port
     * @param user current user
     * @param dateRange date range of the shown emergency calls
     */
    public EmergencyCallsController(int serverPort, User user, DateRange dateRange) {
        this.serverPort = serverPort;
        this.user = user;
        this.dateRange = dateRange;

        exportManager = new ExportManager();
        // The table is built before the filter view because createFilterAccordion is given the
        // table.
        tableView = createTableView();
        setupSortType();

        filterView = new FilterView();
        Accordion accordion = filterView.createFilterAccordion(tableView);
        filterView.getAcceptButton().setOnAction(event -> acceptFilter());

        ExportHView exportView = exportManager.getExportHView();
        exportView.setExportAction(this::handleExportButton);

        VBox vBox = new VBox(accordion, tableView);
        VBox.setVgrow(vBox, Priority.ALWAYS);
        VBox.setVgrow(tableView, Priority.ALWAYS);

        // In a StackPane later children draw on top, so the export bar lies over the table area
        // and the overlay added by blockUI lies over both.
        getChildren().addAll(vBox, exportView);
        getStylesheets().add(getClass().getResource("/style/UserTab.css").toExternalForm());

        // The first load starts here, so the table stays empty and disabled until the server
        // answers.
        update();
    }

    @Override
    public void onDateRangeChanged(DateRange dateRange) {
        this.dateRange = dateRange;
        update();
    }

    private void handleExportButton() {
        // Exports every loaded call, not only the rows the current filter shows.
        exportManager.createEmergencyCall(dataObservableList);
        exportManager.show(getScene().getWindow());
    }

    private void setupSortType() {
        // Runs on a later FX pulse, after the constructor returns. Index 0 is the ID column
        // because fillWithColumns adds it first; putting another column first would change which
        // one sorts descending, highest id first.
        Platform.runLater(() -> {
            TableColumn idColumn = tableView.getColumns().get(0);
            idColumn.setSortType(TableColumn.SortType.DESCENDING);
            tableView.getSortOrder().add(idColumn);
        });
    }

    private void acceptFilter() {
        // A new filtered list is built over the data list on every accept, replacing whatever list
        // the table showed before.
        FilteredList<EmergencyCall> dataFilteredList = new FilteredList<>(dataObservableList);
        if (filterView.getFilterList().isEmpty()) {
            SortedList<EmergencyCall> dataSortedList = new SortedList<>(dataFilteredList);
            // Binding to the table's comparator keeps header clicks sorting this view; unbound,
            // the SortedList would keep source order.
            dataSortedList.comparatorProperty().bind(tableView.comparatorProperty());
            tableView.setItems(dataSortedList);
        } else {
            SortedList<EmergencyCall> dataSortedList = new SortedList<>(dataFilteredList);
            // The predicate reads the filter list each time it runs and joins filters with AND,
            // stopping at the first filter that fails. Each filter is matched to a field by the
            // text of its column button; numbers and dates are turned into strings first, so for
            // id 42 the check gets "42".
            dataFilteredList.setPredicate((data) -> {
                boolean ok = true;
                for (Filter filter : filterView.getFilterList()) {
                    String columnHeaderName = filter.getMenuButtonColumn().getText();
                    switch (columnHeaderName) {
                        case "ID":
                            ok = FilterUtils.check(filter, String.valueOf(data.getId()));
                            break;
                        case "Channel ID":
                            ok = FilterUtils.check(filter, String.valueOf(data.getChannelId()));
                            break;
                        case "Channel name":
                            ok = FilterUtils.check(filter, data.getChannelName());
                            break;
                        case "Sender ID":
                            ok = FilterUtils.check(filter, String.valueOf(data.getSenderId()));
                            break;
                        case "Sender name":
                            ok = FilterUtils.check(filter, data.getSenderName());
                            break;
                        case "Sender alias":
                            ok = FilterUtils.check(filter, data.getSenderAlias());
                            break;
                        case "Begin":
                            ok = FilterUtils.check(filter, UserDataUtils.stringFromDate(data.getBeginDate()));
                            break;
                        case "End":
                            ok = FilterUtils.check(filter, UserDataUtils.stringFromDate(data.getEndDate()));
                            break;
                        case "GPS":
                            ok = FilterUtils.check(
                                    filter, UserDataUtils.gpsPositionsToString(data.getGpsPositions(), "\n"));
                            break;
                        default:
                            break;
                    }
                    if (!ok) {
                        break;
                    }
                }
                return ok;
            });
            dataSortedList.comparatorProperty().bind(tableView.comparatorProperty());
            tableView.setItems(dataSortedList);
        }
        // Applies the table's sort order to the new list at once instead of waiting for a header
        // click.
        tableView.sort();
    }

    private void update() {
        LOGGER.info("Updating emergency call panel.");

        // Limits the request to this server and to the current user as sender.
        EmergencyCallFilter dataFilter = new EmergencyCallFilter();
        dataFilter.setServerId(serverPort);
        dataFilter.setSenderId(user.getUserId());
        
        List<EmergencyCallDataType> dataTypes = new ArrayList<>();
        dataTypes.add(EmergencyCallDataType.Call);
        dataTypes.add(EmergencyCallDataType.Message);

        // The table is disabled before the request starts; the callback unblocks it whether the
        // request succeeded or not.
        blockUI();
        Globals.CONNECTION_MANAGER.getEmergencyCallList(dataFilter, dataTypes, dateRange, (value, exception) -> {
            // All table and list changes in the callback are posted to the FX thread with
            // runLater, as JavaFX requires.
            Platform.runLater(() -> {
                unblockUI();
                if (exception != null || value == null) {
                    // On failure the rows from the previous load stay in the table while export is
                    // disabled.
                    exportManager.getExportHView().disableExportButtons(true);
                    LOGGER.severe(String.format("Failed to update emergency call panel. %s",
                            exception != null ? exception.getMessage() : "No data received."));
                } else {
                    try {
                        // The list is cleared before parsing, so if one entry fails to parse, the
                        // entries before it remain, the rest are dropped, and the export buttons
                        // keep their earlier state.
                        dataObservableList.clear();
                        // The reply is read as a JSON object holding an "emergencies" array, one
                        // object per call.
                        JSONArray emergencyCallArray = new JSONObject(value).getJSONArray("emergencies");
                        for (int i = 0; i < emergencyCallArray.length(); ++i) {
                            dataObservableList.add(EmergencyCall.fromJson(emergencyCallArray.getJSONObject(i)));
                        }
                        exportManager.getExportHView().disableExportButtons(false);
                    } catch (ParseException e) {
                        LOGGER.severe(String.format("Failed to update emergency call panel. " +
                                "Failed to parse data coming from server. %s", e.getMessage()));
                        Globals.NOTIFICATION_MANAGER.error(e);
                    }
                    tableView.layout();
                    // Re-sorts so the reloaded rows follow the current sort order.
                    tableView.sort();
                }
            });
        });
    }

    private TableView<EmergencyCall> createTableView() {
        TableView<EmergencyCall> result = new TableView<>();
        result.setItems(dataObservableList);
        result.setId("tableView");
        result.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // Every row is an EmergencyCallTableRow, so double-clicking a row opens its details.
        result.setRowFactory(view -> { return new EmergencyCallTableRow(); });
        fillWithColumns(result);
        return result;
    }

    private void fillWithColumns(TableView<EmergencyCall> result) {
        // The order here sets the shown column order, which differs from the interface's order;
        // the ID column must stay first for setupSortType.
        result.getColumns().addAll(
                columnFactory.createIdColumn(),
                columnFactory.createSenderIdColumn(),
                columnFactory.createSenderNameColumn(),
                columnFactory.createSenderAliasColumn(),
                columnFactory.createChannelIdColumn(),
                columnFactory.createChannelNameColumn(),
                columnFactory.createBeginDateColumn(),
                columnFactory.createEndDateColumn(),
                columnFactory.createGpsPositionsColumn());
    }

    /**
     * The null check makes a second call while loading a no-op, so overlapping updates share one
     * overlay and the first answer to arrive removes it.
     */
    private synchronized void blockUI() {
        if (blockLayer != null)
            return;
        tableView.setDisable(true);
        blockLayer = new BlockLayer(Globals.STRINGS_BUNDLE.getString("loading"));
        getChildren().add(blockLayer);
    }

    private synchronized void unblockUI() {
        if (blockLayer == null)
            return;
        tableView.setDisable(false);
        getChildren().remove(blockLayer);
        blockLayer = null;
    }
}
