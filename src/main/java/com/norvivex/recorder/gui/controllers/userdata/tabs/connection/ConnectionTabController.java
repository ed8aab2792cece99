/*
 * Fetches one user's connect and disconnect times for a date range and shows them in a filterable,
 * sortable table with export. The constructor loads the FXML with this pane as root and
 * controller, which calls initialize. initialize builds the table, filter accordion and export
 * bar, then calls update. update shows the loading overlay, requests both data types in one call,
 * and on the JavaFX thread converts the reply with UserDataUtils and replaces dataObservableList.
 * onDateRangeChanged runs update again. Filtering wraps that list in chained views, while export
 * reads the full list.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.connection;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.ConnectionChange;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.export.ExportHView;
import com.norvivex.recorder.export.ExportManager;
import com.norvivex.recorder.gui.commons.BlockLayer;
import com.norvivex.recorder.gui.controllers.userdata.tabs.channel.ChannelTabController;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.gui.date.DateRangeListener;
import com.norvivex.recorder.gui.filters.Filter;
import com.norvivex.recorder.gui.filters.FilterView;
import com.norvivex.recorder.models.UserDataModel;
import com.norvivex.recorder.network.operations.users.data.UserDataType;
import com.norvivex.recorder.utils.FilterUtils;
import com.norvivex.recorder.utils.UserDataUtils;

import java.io.IOException;
import java.net.URL;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.jetbrains.annotations.NotNull;

public class ConnectionTabController extends StackPane implements Initializable, DateRangeListener {

    private static final String LAYOUT_USER_CHANNEL_CHANGES_TAB_FXML_PATH = "/layout/UserConnectionsChangesTab.fxml";

    private static final Logger LOGGER = Logger.getLogger(ChannelTabController.class.getName());

    private final ConnectionColumnFactory columnFactory;

    private TableView<ConnectionChange> tableView;
    private ObservableList<ConnectionChange> dataObservableList;
    private UserDataModel userDataModel;
    private FilterView filterView;
    private Server server;
    private User user;
    private ExportManager exportManager;
    private BlockLayer blockLayer;
    private DateRange dateRange;

    /**
     * Every field is set before load, because load calls initialize, and initialize reads them
     * through update.
     */
    public ConnectionTabController(Server server, User user, DateRange dateRange) {
        this.userDataModel = new UserDataModel();
        this.columnFactory = new ConnectionColumnFactory();
        this.filterView = new FilterView();
        this.server = server;
        this.user = user;
        this.dateRange = dateRange;
        this.dataObservableList = FXCollections.observableList(new ArrayList<>());

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(LAYOUT_USER_CHANNEL_CHANGES_TAB_FXML_PATH));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.info(Globals.STRINGS_BUNDLE.getString("logger_message_cannot_find_fxml"));
            throw new RuntimeException(exception);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.exportManager = new ExportManager();
        this.tableView = createTableView();
        tableView.setItems(dataObservableList);
        Accordion accordion = filterView.createFilterAccordion(tableView);
        filterView.getAcceptButton().setOnAction(event -> handleAcceptButton());
        ExportHView exportView = exportManager.getExportHView();
        exportView.setExportAction(this::handleExportButton);
        VBox vBox = new VBox(accordion, tableView);
        VBox.setVgrow(vBox, Priority.ALWAYS);

        getChildren().addAll(vBox, exportView);
        // Called after the content is added, so the overlay that blockUI adds is placed above the
        // table.
        update();
    }

    @Override
    public void onDateRangeChanged(DateRange dateRange) {
        this.dateRange = dateRange;
        update();
    }

    /**
     * Connected and Disconnected are requested together. Every scene change in the callback is
     * posted with Platform.runLater, so it happens on the JavaFX thread.
     */
    private void update() {
        List<UserDataType> includedData = new ArrayList<>();
        includedData.add(UserDataType.Connected);
        includedData.add(UserDataType.Disconnected);

        blockUI();
        userDataModel.getUserData(server, user, includedData, dateRange, (resultJSONArray, exception) -> {
            Platform.runLater(() -> {
                // The overlay is removed before any branch, so it goes away on every outcome.
                unblockUI();
                // On a failed request the previous rows stay shown.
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

                exportManager.getExportHView().disableExportButtons(false);
                // UserDataUtils.createConnectionList turns the JSON into rows. No checked
                // exception is caught here, unlike the channel tab.
                dataObservableList.setAll(UserDataUtils.createConnectionList(resultJSONArray));
                tableView.layout();
                tableView.sort();
            });
            // setupSortType posts its own task, which runs after the update task queued just
            // above.
            setupSortType();
        });
    }

    private void handleExportButton() {
        // Export uses the unfiltered list, so filtered-out rows are still exported.
        exportManager.createConnectionDataExport(dataObservableList);
        exportManager.show(getScene().getWindow());
    }

    /**
     * Defaults to connected time, newest first, at index 0, only when no sort column is set, so a
     * user's chosen sort survives refetches.
     */
    private void setupSortType() {
        Platform.runLater(() -> {
            TableColumn connectedTimeColumn = tableView.getColumns().get(0);
            if (tableView.getSortOrder().isEmpty()) {
                connectedTimeColumn.setSortType(TableColumn.SortType.DESCENDING);
                tableView.getSortOrder().add(connectedTimeColumn);
            }
        });
    }

    /**
     * Rebuilds the view from dataObservableList on each accept. With no filters the loop does not
     * run, and the table gets a SortedList over a FilteredList that passes every row. With filters
     * A and B the table ends on a SortedList whose rows passed A and then B.
     */
    private void handleAcceptButton() {
        FilteredList<ConnectionChange> dataFilteredList = new FilteredList<>(dataObservableList);
        if (filterView.getFilterList().isEmpty()) {
            SortedList<ConnectionChange> dataSortedList = new SortedList<>(dataFilteredList);
            dataSortedList.comparatorProperty().bind(tableView.comparatorProperty());
            tableView.setItems(dataSortedList);
        }
        for (Filter filter : filterView.getFilterList()) {
            SortedList<ConnectionChange> dataSortedList = new SortedList<>(dataFilteredList);
            dataFilteredList = filterCheck(dataFilteredList, dataSortedList, filter);
            tableView.setItems(dataSortedList);
        }
        tableView.sort();
    }

    /**
     * Sets the filter's test on the given FilteredList, binds the SortedList to the table's
     * comparator so header clicks sort it, and returns a new FilteredList over that SortedList as
     * the next link. The caller must use the returned list, because reassigning the parameter does
     * not change the caller's variable.
     */
    @NotNull
    private FilteredList<ConnectionChange> filterCheck(FilteredList<ConnectionChange> dataFilteredList, SortedList<ConnectionChange> dataSortedList, Filter filter) {
        dataFilteredList.setPredicate(data -> FilterUtils.checkTest(filter, data));
        dataSortedList.comparatorProperty().bind(tableView.comparatorProperty());
        dataFilteredList = new FilteredList<>(dataSortedList);

        return dataFilteredList;
    }

    private TableView<ConnectionChange> createTableView() {
        TableView<ConnectionChange> table = new TableView<>();
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        VBox.setVgrow(table, Priority.ALWAYS);
        table.setId("tableView");
        // setupSortType depends on the connected column being at index 0.
        table.getColumns().addAll(columnFactory.createConnectedColumn(), columnFactory.createDisconnectedColumn());

        return table;
    }

    /**
     * Synchronized and guarded by the null check, so repeated calls add only one overlay. The
     * table stays disabled until unblockUI.
     */
    private synchronized void blockUI() {
        if (blockLayer != null)
            return;

        tableView.setDisable(true);
        blockLayer = new BlockLayer(Globals.STRINGS_BUNDLE.getString("loading"));
        getChildren().add(blockLayer);
    }

    /**
     * Does nothing when no overlay is shown; otherwise it re-enables the table and clears the
     * reference so a later fetch can block again.
     */
    private synchronized void unblockUI() {
        if (blockLayer == null)
            return;

        tableView.setDisable(false);
        getChildren().remove(blockLayer);
        blockLayer = null;
    }
}
