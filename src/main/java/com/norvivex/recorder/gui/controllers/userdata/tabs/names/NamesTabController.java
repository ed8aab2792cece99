/*
 * A JavaFX StackPane that loads its own FXML layout and shows one user's name changes for the
 * current date range, with a filter accordion above the table and an export bar. initialize builds
 * the table, wires filtering and export, then calls update. update blocks the view, asks
 * UserDataModel for name data and, back on the FX thread, unblocks and either fills or clears the
 * table. onDateRangeChanged stores the new range and runs update again. The table, the filter
 * chain and the export all read dataObservableList, whose contents are replaced in place on each
 * reload.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.names;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.NameChange;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.export.ExportHView;
import com.norvivex.recorder.export.ExportManager;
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

public class NamesTabController extends StackPane implements Initializable, DateRangeListener {

    private static final String LAYOUT_USER_NAMES_CHANGES_TAB_FXML = "/layout/UserNamesChangesTab.fxml";
    private static final Logger LOGGER = Logger.getLogger(NamesTabController.class.getName());

    private final NamesColumnFactory columnFactory = new NamesColumnFactory();

    private TableView<NameChange> tableView;
    /**
     * Holds the full, unfiltered rows; the filter and sort views wrap this list.
     */
    private ObservableList<NameChange> dataObservableList;

    private UserDataModel userDataModel = new UserDataModel();
    private FilterView filterView = new FilterView();

    private Server server;
    private User user;
    private ExportManager exportManager;
    private BlockLayer blockLayer;
    private DateRange dateRange;

    /**
     * The fields are assigned before fxmlLoader.load() because load calls initialize, which
     * already runs update with server, user and dateRange.
     */
    public NamesTabController(Server server, User user, DateRange dateRange) {
        this.server = server;
        this.user = user;
        this.dateRange = dateRange;

        dataObservableList = FXCollections.observableList(new ArrayList<>());

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(LAYOUT_USER_NAMES_CHANGES_TAB_FXML));
        // With setRoot the layout file must use an fx:root element matching this StackPane.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException e) {
            LOGGER.info(Globals.STRINGS_BUNDLE.getString("logger_message_cannot_find_fxml"));
            // Rethrown unchecked, so a missing layout makes the constructor fail.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        exportManager = new ExportManager();

        tableView = createTableView();

        // create Filter View
        Accordion accordion = filterView.createFilterAccordion(tableView);
        handleAcceptButton(filterView.getAcceptButton());


        ExportHView exportView = exportManager.getExportHView();
        exportView.setExportAction(this::handleExportButton);

        VBox vBox = new VBox(accordion, tableView);
        VBox.setVgrow(vBox, Priority.ALWAYS);
        // exportView is added after the VBox, so the StackPane draws it above the table.
        getChildren().addAll(vBox, exportView);
        update();
    }

    @Override
    public void onDateRangeChanged(DateRange dateRange) {
        this.dateRange = dateRange;
        update();
    }

    private void update() {
        List<UserDataType> includedData = new ArrayList<>();
        includedData.add(UserDataType.Name);

        // Shows the loading overlay; a call while it is already shown does nothing.
        blockUI();

        userDataModel.getUserData(server, user, includedData, dateRange, ((resultJSONArray, exception) -> {
            Platform.runLater(() -> {
                // Unblocking comes first, so the overlay is removed on every outcome, including
                // the error return.
                unblockUI();

                if (exception != null) {
                    LOGGER.severe(String.format("Failed to get user data from server. %s", exception.getMessage()));
                    Globals.NOTIFICATION_MANAGER.error(Globals.NOTIFICATION_BUNDLE.getString("get_simple_user_list"), exception);
                    return;
                }

                // An empty reply string clears the rows shown for the previous range.
                if (resultJSONArray.isEmpty()) {
                    dataObservableList.clear();
                    exportManager.getExportHView().disableExportButtons(true);
                    return;
                }

                // If any entry has a bad date, the whole reply is dropped, the table is emptied and
                // the user is told.
                try {
                    // Export is enabled before parsing; the catch below disables it again if
                    // parsing fails.
                    exportManager.getExportHView().disableExportButtons(false);
                    dataObservableList.setAll(createNamesObservableList(resultJSONArray));
                    // This puts the plain list back as the table's items, so filters applied
                    // earlier are no longer shown after a reload.
                    tableView.setItems(dataObservableList);
                    tableView.layout();
                    tableView.sort();
                } catch (ParseException e) {
                    LOGGER.severe(String.format("Failed to parse users data received from server. %s", e.getMessage()));
                    e.printStackTrace();
                    dataObservableList.clear();
                    exportManager.getExportHView().disableExportButtons(true);
                    Globals.NOTIFICATION_MANAGER.error(Globals.NOTIFICATION_BUNDLE.getString("get_simple_user_list"), e);
                }
            });

            // Runs outside the inner runLater and on every outcome; its own runLater is queued
            // after the one above, so the sort setup happens after the table is filled.
            setupSortType();
        }));
    }

    private void handleExportButton() {
        // The export is built from the full list, not from the filtered view shown in the table.
        exportManager.createNamesChangesExport(dataObservableList);

        exportManager.show(getScene().getWindow());
    }

    /**
     * Relies on the time column being at index 1, as createTableView adds it; the column is set to
     * descending (newest first) and added to the sort order only once, so repeated updates do not
     * add duplicates.
     */
    private void setupSortType() {
        Platform.runLater(() -> {
            TableColumn timeColumn = tableView.getColumns().get(1);
            timeColumn.setSortType(TableColumn.SortType.DESCENDING);
            if (!tableView.getSortOrder().contains(timeColumn)) {
                tableView.getSortOrder().add(timeColumn);
            }
        });
    }

    /**
     * Rebuilds the view chain on each click. With no filters the table shows a sorted view of all
     * rows. With filters A and B: f0 wraps the data, s1 sorts f0 and f0 keeps A, f1 wraps s1, s2
     * sorts f1 and f1 keeps B, so the table ends on s2, which holds the rows passing both.
     */
    private void handleAcceptButton(Button acceptButton) {
        acceptButton.setOnAction((actionEvent) -> {
            FilteredList<NameChange> dataFilteredList = new FilteredList<>(dataObservableList);
            if (filterView.getFilterList().isEmpty()) {
                SortedList<NameChange> dataSortedList = new SortedList<>(dataFilteredList);
                // Binding to the table's comparator keeps header clicks sorting this view.
                dataSortedList.comparatorProperty().bind(tableView.comparatorProperty());
                tableView.setItems(dataSortedList);
            }

            // each filter narrows the previous result, which is wrapped for the next one
            for (Filter filter: filterView.getFilterList()) {
                SortedList<NameChange> sortedList = new SortedList<>(dataFilteredList);

                // The lambda captures this iteration's filter, so each level keeps its own test.
                dataFilteredList.setPredicate((dataPredicate) -> FilterUtils.checkTest(filter, dataPredicate));
                sortedList.comparatorProperty().bind(tableView.comparatorProperty());
                dataFilteredList = new FilteredList<>(sortedList);
                tableView.setItems(sortedList);
            }
            tableView.sort();
        });
    }

    /**
     * Expects a JSON array of objects with "name" and "on_changed"; a missing key makes org.json
     * throw JSONException, which is not a ParseException and so is not caught by update.
     */
    private ObservableList<NameChange> createNamesObservableList(String inputJSON)
            throws ParseException {
        JSONArray jsonArray = new JSONArray(inputJSON);
        ObservableList<NameChange> nameChangeObservableList = FXCollections.observableArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            NameChange nameChange = new NameChange();

            nameChange.setName(jsonObject.get("name").toString());
            // XXX accepts a "Z" or "+hh:mm" offset; any other layout throws ParseException, which
            // drops the whole reply.
            nameChange.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(jsonObject.getString("on_changed")));
            nameChangeObservableList.add(nameChange);
        }
        return nameChangeObservableList;
    }

    private TableView<NameChange> createTableView() {
        TableView<NameChange> table = new TableView<>();
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        VBox.setVgrow(table, Priority.ALWAYS);
        table.setId("tableView");
        // Name comes first and time second; setupSortType depends on this order.
        table.getColumns().addAll(columnFactory.createNameColumn(), columnFactory.createTimeColumn());
        return table;
    }

    /**
     * blockLayer being non-null means the overlay is shown; the early return stops a second
     * overlay from stacking.
     */
    private synchronized void blockUI() {
        if (blockLayer != null) {
            return;
        }

        tableView.setDisable(true);

        blockLayer = new BlockLayer(Globals.STRINGS_BUNDLE.getString("loading"));
        // The overlay is added last, so it covers the table and the export bar.
        this.getChildren().add(blockLayer);
    }

    private synchronized void unblockUI() {
        // Nothing to remove when not blocked, so extra calls are harmless.
        if (blockLayer == null) {
            return;
        }

        tableView.setDisable(false);

        this.getChildren().remove(blockLayer);
        blockLayer = null;
    }
}
