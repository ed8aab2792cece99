/*
 * Shows a user's group calls in a sortable, filterable table, with an audio player row and an
 * export bar stacked in one pane. With no call ids, update() asks the connection manager for the
 * user's calls on this server in the date range. parseGroupCallsJSON then turns the reply into
 * rows, and can merge consecutive video records of one group. With call ids, each id is fetched on
 * its own and added when its reply arrives. Both paths fill dataObservableList, which the table,
 * the filter and the export read; server callbacks touch the table only inside Platform.runLater.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.groupcall;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.GroupCall;
import com.norvivex.recorder.data.PTTSession;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.export.ExportHView;
import com.norvivex.recorder.export.ExportManager;
import com.norvivex.recorder.gui.commons.BlockLayer;
import com.norvivex.recorder.gui.controllers.userdata.tabs.AudioPlayerRow;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.gui.date.DateRangeListener;
import com.norvivex.recorder.gui.filters.Filter;
import com.norvivex.recorder.gui.filters.FilterView;
import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.network.operations.calls.data.CallDataType;
import com.norvivex.recorder.utils.FilterUtils;
import com.norvivex.recorder.utils.UserDataUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.control.Accordion;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupCallTabController extends StackPane implements DateRangeListener {
    private static final Logger LOGGER = Logger.getLogger(GroupCallTabController.class.getName());
    private final int serverPort;
    private final User user;
    /**
     * Null selects date-range loading; when set, every update refetches exactly these ids, so the
     * date range and the merge setting have no effect.
     */
    private final List<Integer> callIds;
    private final TableView<GroupCall> tableView;
    private final FilterView filterView;
    private GroupCallColumnFactory columnFactory = new GroupCallColumnFactoryImpl();
    /**
     * The unfiltered list of loaded calls; the table may show a filtered, sorted view over it, but
     * export always reads this list.
     */
    private ObservableList<GroupCall> dataObservableList = FXCollections.observableArrayList();
    private ExportManager exportManager;
    /**
     * Non-null exactly while the loading overlay is in the pane, which lets blockUI and unblockUI
     * be called repeatedly without stacking or double-removing it.
     */
    private BlockLayer blockLayer;
    private DateRange dateRange;

    private AudioPlayerRow audioPlayerRow = new AudioPlayerRow();

    /**
     * Passing null call ids puts the tab in date-range mode.
     */
    public GroupCallTabController(int serverPort, User user, DateRange dateRange) {
        this(serverPort, user, null, dateRange);
    }

    /**
     * Writes the global merge flag, then reloads so parseGroupCallsJSON regroups the rows; in
     * call-id mode the reload never reaches the merge step.
     */
    private void mergeCheckBoxChanged(ActionEvent actionEvent) {
        Globals.VIDEO_GROUP_CALLS_MERGE = ((CheckBox) actionEvent.getSource()).isSelected();
        update();
    }

    @Override
	public void onDateRangeChanged(DateRange dateRange) {
		// The range is stored before the reload because update() reads the field.
		this.dateRange = dateRange;
        update();
	}

	private void handleExportButton() {
        // Exports the full loaded list, so an active filter does not narrow the export.
        exportManager.createGroupCallExport(dataObservableList);
        exportManager.show(getScene().getWindow());
    }

    public GroupCallTabController(int serverPort, User user, List<Integer> callIds, DateRange dateRange) {
        this.serverPort = serverPort;
        this.user = user;
        this.callIds = callIds;
        this.dateRange = dateRange;

        // Must exist before exportHView is fetched from it below.
        exportManager = new ExportManager();

        // The table is built before the filter view because the filter accordion is created from
        // it.
        tableView = createTableView();
        setupSortType();

        filterView = new FilterView();
        Accordion accordion = filterView.createFilterAccordion(tableView);
        filterView.getAcceptButton().setOnAction(event -> acceptFilter());

        // audio player
        Parent audioPlayerPanel = audioPlayerRow.createAudioPlayerRow();

        ExportHView exportHView = exportManager.getExportHView();
        exportHView.setExportAction(this::handleExportButton);

        CheckBox mergingCheckBox = new CheckBox(Globals.STRINGS_BUNDLE.getString("merge_splitted_records"));
        mergingCheckBox.setSelected(Globals.VIDEO_GROUP_CALLS_MERGE);
        mergingCheckBox.setOnAction(event -> mergeCheckBoxChanged(event));
        mergingCheckBox.getStyleClass().add("onFilterCheckBox");
        mergingCheckBox.setCursor(Cursor.HAND);
        // Index 0 puts the checkbox first in the export bar.
        exportHView.getChildren().add(0, mergingCheckBox);

        VBox vBox = new VBox(accordion, tableView, audioPlayerPanel);
        VBox.setVgrow(vBox, Priority.ALWAYS);
        VBox.setVgrow(tableView, Priority.ALWAYS);

        // Later children of a StackPane draw on top, so the export bar sits over the table area
        // and the loading overlay added later covers both.
        getChildren().addAll(vBox, exportHView);
        getStylesheets().add(getClass().getResource("/style/UserTab.css").toExternalForm());

        // Runs last because its callbacks use the table, the export manager and the sort setup
        // built above.
        update();
    }

    private void setupSortType() {
        // Deferred so the columns are in place, and it only sets a sort when none exists, so a
        // sort the user picked survives reloads.
        Platform.runLater(() -> {
            TableColumn idColumn = (TableColumn) tableView.getColumns().get(0);
            if (tableView.getSortOrder().isEmpty()) {
                idColumn.setSortType(TableColumn.SortType.DESCENDING);
                tableView.getSortOrder().add(idColumn);
            }
        });
    }

    private void update(List<Integer> callIds) {
        LOGGER.info("Updating group call panel with given ids.");
        dataObservableList.clear();
        // Each id is fetched separately and rows appear in reply order; no merging and no loading
        // overlay apply here.
        callIds.stream().filter(callIds::contains).forEach(this::getCallFromServerAndAdd);
    }

    private void getCallFromServerAndAdd(Integer groupCallId) {
        Globals.CONNECTION_MANAGER.getGroupCall(serverPort, groupCallId, Collections.singletonList(CallDataType.Ptt), (value, exception) -> {
            // A failed or empty reply only logs; that id simply gets no row.
            if (exception != null || value == null || value.isEmpty()) {
                LOGGER.severe(String.format("Failed to get group call %d. %s", groupCallId, exception != null ? exception.getMessage() : "Empty reply"));
                return;
            }
            // A single-call reply wraps the call in a "group_call" object, unlike the
            // "group_calls" array of the range query.
            JSONObject callObject = new JSONObject(value).getJSONObject("group_call");
            GroupCall call = buildGroupCallFromJSON(callObject);

            // Parsing may happen on the callback thread, but the list and the table are changed
            // only on the FX thread, and each add re-sorts.
            Platform.runLater(() -> {
                dataObservableList.add(call);
                tableView.layout();
                tableView.sort();
            });
        });
    }

    /**
     * Blocks the UI until the reply arrives. The server id sent is serverPort, and only PTT call
     * data is requested. A tab opened with call ids fetches those ids again.
     */
    private void update() {
        if (callIds != null) {
            update(callIds);
            return;
        }
        // The overlay is removed at the start of the runLater below, on success, error and empty
        // reply alike.
        blockUI();
        DataFilter dataFilter = new DataFilter();
        dataFilter.setServerId(serverPort);
        dataFilter.setUserId(user.getUserId());
        // The whole callback runs on the FX thread, so parsing and table changes happen there.
        Globals.CONNECTION_MANAGER.getGroupCalls(dataFilter, dateRange, Collections.singletonList(CallDataType.Ptt), (jsonString, exception) -> Platform.runLater(() -> {
            unblockUI();
            if (exception != null) {
                LOGGER.severe(String.format("Failed to get individual calls data. %s", exception.getMessage()));
                return;
            }
            // An empty reply clears the rows shown for the previous range and disables export. A
            // reply without "group_calls" changes nothing.
            if (jsonString == null || jsonString.isEmpty()) {
                dataObservableList.clear();
                exportManager.getExportHView().disableExportButtons(true);
                return;
            }
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.has("group_calls")) {
                JSONArray jsonArray = jsonObject.getJSONArray("group_calls");
                parseGroupCallsJSON(jsonArray);
                exportManager.getExportHView().disableExportButtons(false);
                // Reapplies the default sort in case the table has none after the new items.
                setupSortType();
            }
        }));
    }

    /**
     * Rebuilds all rows from the array and replaces the table items with the plain list, which
     * drops any filtered view set by acceptFilter.
     */
    private void parseGroupCallsJSON(JSONArray jsonArray) {
        List<GroupCall> groupCalls = new ArrayList();
        // The last video record that later same-group video records are merged into; non-video
        // calls do not reset it.
        GroupCall collectRecord = null;
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            GroupCall groupCall = buildGroupCallFromJSON(jsonObject);

            // Example with merging on: video A, video A, video B gives two rows, the second A
            // folded into the first by putNextRecord and B starting a new collector.
            if (Globals.VIDEO_GROUP_CALLS_MERGE && groupCall.isVideoAction()) {
                if (collectRecord != null) {
                    // Concatenating with an empty string makes two null group names compare equal
                    // as "null" instead of throwing.
                    if ((""+collectRecord.getGroupName()).equals(""+groupCall.getGroupName())) {
                        collectRecord.putNextRecord(groupCall);
                        continue;
                    } else {
                        collectRecord = groupCall;
                    }
                } else {
                    collectRecord = groupCall;
                }
            }
            // Records that were not merged, including every non-video call and each new collector,
            // become rows.
            groupCalls.add(groupCall);
        }
        dataObservableList.setAll(groupCalls);
        tableView.setItems(dataObservableList);
        tableView.layout();
        tableView.sort();
    }

    /**
     * call_id, server_id, channel id and name, begin, end and length are read with getters that
     * throw if the key is missing. emergency and ptts_changes are optional.
     */
    private GroupCall buildGroupCallFromJSON(JSONObject jsonObject) {
        GroupCall groupCall = new GroupCall();
        groupCall.setId(jsonObject.getInt("call_id"));
        groupCall.setServerId(jsonObject.getInt("server_id"));
        groupCall.setGroupId(jsonObject.getJSONObject("channel").getInt("id"));
        String channelName = jsonObject.getJSONObject("channel").getString("name");
        groupCall.setGroupName(channelName);
        try {
            // A fresh formatter per parse means no formatter state is shared when this runs on a
            // callback thread; the pattern needs milliseconds and an offset such as Z or +02:00.
            Date beginDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(jsonObject.getString("begin"));
            Date endDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(jsonObject.getString("end"));
            Long duration = 0L;
            duration = jsonObject.getLong("length");

            groupCall.setBeginDate(beginDate);
            groupCall.setEndDate(endDate);
            groupCall.setDuration(duration);
        } catch (ParseException e) {
            LOGGER.severe(String.format("Failed to parse date from group call json. %s", e.getMessage()));
            Globals.NOTIFICATION_MANAGER.error(e);
        }
        // A missing "emergency" key counts as false.
        groupCall.setIsEmergency(jsonObject.has("emergency") && jsonObject.getBoolean("emergency"));
        ArrayList<PTTSession> pttSessions = new ArrayList<>();
        JSONArray pttSessionArray = jsonObject.has("ptts_changes") ? jsonObject.getJSONArray("ptts_changes") : null;
        if (pttSessionArray != null) {
            for (int i = 0; i < pttSessionArray.length(); i++) {
                JSONObject pttSessionObject = pttSessionArray.getJSONObject(i);
                PTTSession pttSession = parsePTTSession(pttSessionObject);
                // Sessions whose dates fail to parse come back null and are left out.
                if (pttSession != null) {
                    pttSessions.add(pttSession);
                }
            }
        }
        groupCall.setPttSessions(pttSessions);
        return groupCall;
    }

    /**
     * Returns null on a date parse error; name and alias are optional and stay null when absent,
     * while a missing user id throws.
     */
    private PTTSession parsePTTSession(JSONObject pttSessionObject) {
        try {
            Date beginDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(pttSessionObject.getString("begin"));
            Date endDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(pttSessionObject.getString("end"));

            JSONObject userObject = pttSessionObject.getJSONObject("user");
            Integer userId = userObject.getInt("id");
            String userName = userObject.has("name") ? userObject.getString("name") : null;
            String userAlias = userObject.has("alias") ? userObject.getString("alias") : null;

            PTTSession pttSession = new PTTSession();
            pttSession.setBeginDate(beginDate);
            pttSession.setEndDate(endDate);
            pttSession.setUserId(userId);
            pttSession.setUserName(userName);
            pttSession.setUserAlias(userAlias);
            return pttSession;
        } catch (ParseException exception) {
            LOGGER.severe(String.format("Failed to parse date from PTT session call json. %s", exception.getMessage()));
        }
        return null;
    }

    private TableView<GroupCall> createTableView() {
        TableView<GroupCall> result = new TableView<>();
        result.setItems(dataObservableList);
        result.setId("tableView");
        result.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        // Each row gets the server port and the shared audio player, so clicks in any row drive
        // the same player.
        result.setRowFactory(table -> new GroupCallTableRow(serverPort, audioPlayerRow));
        fillWithColumns(result);
        return result;
    }

    private void fillWithColumns(TableView<GroupCall> result) {
        result.getColumns().addAll(
                columnFactory.createCallIdColumn(result),
                columnFactory.createGroupIdColumn(result),
                columnFactory.createGroupNameColumn(result),
                columnFactory.createBeginDateColumn(result),
                columnFactory.createEndDateColumn(result),
                columnFactory.createDurationColumn(result)
        );
    }

    /**
     * Rebuilt on each accept; the sorted wrapper is bound to the table comparator so header clicks
     * keep sorting the filtered view.
     */
    private void acceptFilter() {
        FilteredList<GroupCall> dataFilteredList = new FilteredList<>(dataObservableList);
        if (filterView.getFilterList().isEmpty()) {
            SortedList<GroupCall> dataSortedList = new SortedList<>(dataFilteredList);
            dataSortedList.comparatorProperty().bind(tableView.comparatorProperty());
            tableView.setItems(dataSortedList);
        } else {
            SortedList<GroupCall> dataSortedList = new SortedList<>(dataFilteredList);
            // All filters must pass; the loop stops at the first failing one.
            dataFilteredList.setPredicate(data -> {
                boolean ok = true;
                for (Filter filter : filterView.getFilterList()) {
                    String columnHeaderName = filter.getMenuButtonColumn().getText();
                    // Filters are matched by header text; a header with no case here leaves ok at
                    // its previous value, which is true, so that filter is skipped.
                    switch (columnHeaderName) {
                        case "ID":
                            ok = FilterUtils.check(filter, String.valueOf(data.getId()));
                            break;
                        case "Group ID":
                            ok = FilterUtils.check(filter, String.valueOf(data.getGroupId()));
                            break;
                        case "Group name":
                            ok = FilterUtils.check(filter, data.getGroupName());
                            break;
                        case "Server ID":
                            ok = FilterUtils.check(filter, String.valueOf(data.getServerId()));
                            break;
                        case "Ended":
                            ok = FilterUtils.check(filter, UserDataUtils.stringFromDate(data.getEndDate()));
                            break;
                        case "Started":
                            ok = FilterUtils.check(filter, UserDataUtils.stringFromDate(data.getBeginDate()));
                            break;
                        case "Length":
                            ok = FilterUtils.check(filter, UserDataUtils.stringFromSeconds(data.getDuration()));
                            break;
                    }
                    if (!ok) break;
                }
                return ok;
            });
            dataSortedList.comparatorProperty().bind(tableView.comparatorProperty());
            tableView.setItems(dataSortedList);
        }
        tableView.sort();
    }

    /**
     * Disables the table and adds the overlay; synchronized with unblockUI so the check and update
     * of blockLayer happen together.
     */
    private synchronized void blockUI() {
        if (blockLayer != null) {
            return;
        }
        tableView.setDisable(true);
        blockLayer = new BlockLayer(Globals.STRINGS_BUNDLE.getString("loading"));
        getChildren().add(blockLayer);
    }

    private synchronized void unblockUI() {
        if (blockLayer == null) {
            return;
        }
        tableView.setDisable(false);
        getChildren().remove(blockLayer);
        blockLayer = null;
    }
}
