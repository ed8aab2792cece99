package com.norvivex.recorder.gui.controllers.userdata.tabs.gps;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.GpsPosition;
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
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 *  Controller for gps tab view.
 */
public class GpsTabController extends StackPane implements Initializable, DateRangeListener
{
    /** Path to gps fxml file */
    private static final String LAYOUT_GPS_LAST_TABLE_VIEW_FXML_PATH =
			"/layout/UserGpsTab.fxml";

    /** Logger */
    private static final Logger LOGGER = Logger.getLogger(GpsTabController.class.getName());

    /** Factory for table columns */
    private final GpsColumnFactory columnFactory = new GpsColumnFactory();

    /** Table view item of this controller */
    private TableView<GpsPosition> tableView;

	/** Observable list that holds the data for the table view */
    private final ObservableList<GpsPosition> dataObservableList;

	/** Model for gps tab */
    private final UserDataModel userDataModel = new UserDataModel();

	/** Contains the filter view */
    private final FilterView filterView = new FilterView();

	/** The corresponding server */
    private final Server server;

	/** The corresponding user */
    private final User user;

	/** Listener to propagate gps updates */
    private final GpsTabUpdateListener updateListener;

	/** Export items for gps data */
    private ExportManager exportManager;

	/** Block layer */
    private BlockLayer blockLayer;

	/** Currently selected date range */
    private DateRange dateRange;

    /** Tag for requests to be able to abort them */
    private static final String GPS_REQUEST_OWNER = "gps_request_owner";

    /**
     * Standard constructor for GPS tab.
     *
     * @param server corresponding server
     * @param user corresponding user
     * @param updateListener listener to propagate gps updates
     * @param dateRange currently selected date range
     */
    public GpsTabController(Server server, User user, GpsTabUpdateListener updateListener, DateRange dateRange)
    {
        // These fields must be set before fxmlLoader.load(), because loading calls initialize(),
        // which calls update() and reads server, user and dateRange.
        this.server = server;
		this.user = user;
		this.updateListener = updateListener;
		// This list instance is never replaced; reloads swap its contents, so
		// getDataObservableList() callers and views built on it keep working.
		this.dataObservableList = FXCollections.observableList(new ArrayList<>());
  		this.dateRange = dateRange;

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource
			(LAYOUT_GPS_LAST_TABLE_VIEW_FXML_PATH));
        // Using this as both root and controller builds the FXML into this StackPane and makes the
        // loader call initialize() on it.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try
        {
            fxmlLoader.load();
        }
        catch (IOException exception)
        {
            LOGGER.info(Globals.STRINGS_BUNDLE.getString("logger_message_cannot_find_fxml"));
            // Rethrowing unchecked means the constructor never returns a tab without its layout.
            throw new RuntimeException(exception);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        // The table must exist before update(), since blockUI() disables it and the filter
        // accordion is built for it.
        tableView = createTableView();
        exportManager = new ExportManager();

        Accordion accordion = filterView.createFilterAccordion(tableView);
        handleAcceptButton(filterView.getAcceptButton());

        ExportHView exportView = exportManager.getExportHView();
        exportView.setExportAction(this::handleExportButton);

        VBox vBox = new VBox(accordion, this.tableView);
        VBox.setVgrow(vBox, Priority.ALWAYS);

        // StackPane paints later children on top, so the export bar sits over the table and the
        // block layer added later covers both.
        this.getChildren().addAll(vBox, exportView);

        update();
    }

	@Override
	public void onDateRangeChanged(DateRange dateRange)
	{
		this.dateRange = dateRange;
		// Each new range starts a fresh request, and any pending one is aborted first.
		update();
	}

	/**
	 * Updates the gps log
	 * (can be called another time to get the most recent gps data)
	 */
	private void update()
	{
		List<UserDataType> includedData = new ArrayList<>();
		includedData.add(UserDataType.Gps);

		// blockUI() does nothing if already blocked, so repeated updates never stack loading
		// layers.
		blockUI();

        //abort pending GPS list requests for the same tab
        Globals.CONNECTION_MANAGER.abort(GPS_REQUEST_OWNER);
        
        userDataModel.getGpsData(server, user, dateRange, (resultJSONArray, throwable) -> {
            // The callback may arrive off the FX thread, so every table and child change is queued
            // with Platform.runLater.
            Platform.runLater(() -> {
				// Unblocking comes before the failure check, so a failed request also releases the
				// UI.
				unblockUI();

				if (throwable != null)
				{ //request failed
					// On failure the previous rows stay in the table and the listener is not
					// notified.
					return;
				}

				ObservableList<GpsPosition> dataObservableListLocal =
					UserDataUtils.createGpsObservableList(resultJSONArray);

				// A reload puts the plain list back into the table, so filters apply again only
				// after the next Accept.
				dataObservableList.setAll(dataObservableListLocal);
				tableView.setItems(dataObservableList);
				tableView.layout();
				// Reapplies the current sort order to the newly loaded rows.
				tableView.sort();

				// Export is enabled only when at least one position was loaded.
				if (dataObservableList.isEmpty())
				{
					exportManager.getExportHView().disableExportButtons(true);
				}
				else
				{
					exportManager.getExportHView().disableExportButtons(false);
				}

				// The listener gets its own copy, so later changes to the table list do not reach
				// it.
				updateListener.onGpsTabUpdated(user.getUserId(), new ArrayList<>(dataObservableListLocal));
			});

			// Runs for failed requests too, and is queued after the data update.
			setupSortType();
		});
	}

    /**
     * Creates a table view for the gps layout tab.
     * @return a new fully initialized table view
     */
    private TableView<GpsPosition> createTableView()
    {
        TableView<GpsPosition> tableView = new TableView<>();
        // Columns share the table width instead of scrolling horizontally.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        VBox.setVgrow(tableView, Priority.ALWAYS);
        tableView.setId("tableView");
        // Column order matters: setupSortType() takes index 2 as the time column.
        tableView.getColumns().addAll
			(columnFactory.createLatitudeColumn(),
            columnFactory.createLongitudeColumn(),
            columnFactory.createTimeColumn());
        return tableView;
    }

	/**
	 * Called on export button pressed.
	 * Call the current export manager create method for gps with current data source and displays
	 * the export-window then.
	 */
	private void handleExportButton()
	{
		// Exports every loaded position, whatever filters the table currently shows.
		exportManager.createGpsExport(dataObservableList);
		exportManager.show(getScene().getWindow());
	}

    /**
     * Sets descending sort type for the time column and adds it to the sort order.
     */
    private void setupSortType()
    {
        //call waiting for fx thread (asynchronous)
        Platform.runLater(() -> {
			// Index 2 depends on the column order set in createTableView().
			TableColumn<GpsPosition, ?> dateColumn = tableView.getColumns().get(2);
			if (tableView.getSortOrder().isEmpty())
			{
				dateColumn.setSortType(TableColumn.SortType.DESCENDING);
				// With the time column in the sort order, newest positions come first.
				tableView.getSortOrder().add(dateColumn);
			}
		});
    }

    /**
     * Sets up the accept button in the filter view of GPS tab.
     * When the accept button is pressed filter tests will be applied
     * and the table view will be refreshed.
     */
    private void handleAcceptButton(Button acceptButton)
    {
        acceptButton.setOnAction(event -> {
            // Filters always wrap dataObservableList, so they also see rows from later reloads.
            FilteredList<GpsPosition> dataFilteredList =
                    new FilteredList<>(dataObservableList);

            if (filterView.getFilterList().isEmpty())
            {
                SortedList<GpsPosition> dataSortedList =
                        new SortedList<>(dataFilteredList);
                dataSortedList.comparatorProperty().
                        bind(tableView.comparatorProperty());
                tableView.setItems(dataSortedList);
            }
            else
            {
                // Each pass wraps the previous sorted view, so a row is shown only if it passes
                // every filter; the table ends on the outermost list.
                for (Filter filter : filterView.getFilterList())
                {
                    SortedList<GpsPosition> dataSortedList =
                            new SortedList<>(dataFilteredList);
                    // The loop variable is effectively final, so each predicate keeps its own
                    // filter.
                    dataFilteredList.setPredicate(data ->
                            FilterUtils.checkTest(filter, data));
                    // Binding to the table's comparator keeps header-click sorting working on the
                    // filtered rows.
                    dataSortedList.comparatorProperty().
                            bind(tableView.comparatorProperty());
                    dataFilteredList = new FilteredList<>(dataSortedList);
                    tableView.setItems(dataSortedList);
                }
            }
            tableView.sort();
        });
    }

	/**
	 * @return observable list for the table view
	 */
	public ObservableList<GpsPosition> getDataObservableList()
	{
		// Returns the live list, not a copy.
		return dataObservableList;
	}

	/**
	 * Blocks the current gps ui and shows the loading layer.
	 */
	private synchronized void blockUI()
	{
		if (blockLayer != null)
		{ //already blocked
			return;
		}

		tableView.setDisable(true);

		// Added last, so it covers the table and the export bar until unblockUI() removes it.
		blockLayer = new BlockLayer(Globals.STRINGS_BUNDLE.getString("loading"));
		this.getChildren().add(blockLayer);
	}

	/**
	 * Unblocks the current gps ui and removes the loading layer.
	 */
	private synchronized void unblockUI()
	{
		if (blockLayer == null)
		{ //already unblocked
			return;
		}

		tableView.setDisable(false);

		this.getChildren().remove(blockLayer);
		blockLayer = null;
	}
}
