/*
 * Builds a user's message tab: a filter accordion above a message table, an export bar, and a
 * loading overlay while data is fetched. update() asks Globals.CONNECTION_MANAGER for text
 * messages for this user and server in the current date range. onMessageListReceived then parses
 * the JSON reply into dataObservableList on the FX thread. applyFilter rewraps that list in a
 * filtered and sorted view tied to the table's sort order, and processFilter keeps a row only if
 * every filter accepts it. A date range change triggers a fresh fetch.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.messages;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Message;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.export.ExportHView;
import com.norvivex.recorder.export.ExportManager;
import com.norvivex.recorder.gui.commons.BlockLayer;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.gui.date.DateRangeListener;
import com.norvivex.recorder.gui.filters.Filter;
import com.norvivex.recorder.gui.filters.FilterView;
import com.norvivex.recorder.network.data.MessageFilter;
import com.norvivex.recorder.network.operations.messages.data.MessageDataType;
import com.norvivex.recorder.utils.FilterUtils;
import com.norvivex.recorder.utils.UserDataUtils;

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

public class MessagesTabController extends StackPane implements DateRangeListener {
    private static final Logger LOGGER = Logger.getLogger(MessagesTabController.class.getName());

    private final int serverId;
    private final User user;
    private final FilterView filterView;
    private final TableView<Message> tableView;
    private final MessageColumnFactory columnFactory = new MessageColumnFactoryImpl();

    private final ObservableList<Message> dataObservableList = FXCollections.observableArrayList();

    private final ExportManager exportManager = new ExportManager();

    /**
     * When non-null, the table keeps only messages whose ids are in this list; null keeps every
     * message received.
     */
    private List<Integer> messageListIds;

    /**
     * Non-null exactly while the loading overlay is shown; blockUI and unblockUI check it so the
     * overlay is never stacked or removed twice.
     */
    private BlockLayer blockLayer;

    private DateRange dateRange;

    public MessagesTabController(int serverId, User user, DateRange dateRange) {
        this(serverId, user, dateRange, null);
    }

    public MessagesTabController(int serverId, User user, DateRange dateRange, List<Integer> messageListIds) {
        this.serverId = serverId;
        this.user = user;
        this.dateRange = dateRange;
        this.messageListIds = messageListIds;

        // The table must exist before the filter accordion is built from it, and update() runs
        // last so blockUI finds the table and children in place.
        tableView = createTableView();

        filterView = new FilterView();
        Accordion accordion = filterView.createFilterAccordion(tableView);
        filterView.getAcceptButton().setOnAction(event -> applyFilter());

        ExportHView exportView = exportManager.getExportHView();
        exportView.setExportAction(this::handleExportButton);

        VBox vBox = new VBox(accordion, tableView);
        VBox.setVgrow(vBox, Priority.ALWAYS);
        VBox.setVgrow(tableView, Priority.ALWAYS);

        getChildren().addAll(vBox, exportView);
        getStylesheets().add(getClass().getResource("/style/UserTab.css").toExternalForm());

        setupSortType();

        update();
    }

    @Override
    public void onDateRangeChanged(DateRange dateRange) {
        this.dateRange = dateRange;
        update();
    }

    private void handleExportButton() {
        // Exports dataObservableList, meaning every loaded message in received order, not only the
        // rows the filter leaves visible.
        exportManager.createMessageExport(dataObservableList);
        exportManager.show(getScene().getWindow());
    }

    private void setupSortType() {
        // Deferred to a later FX pulse; column 0 is the ID column because fillWithColumns adds it
        // first, so the table starts sorted with the highest ID on top.
        Platform.runLater(() -> {
            TableColumn idColumn = (TableColumn) tableView.getColumns().get(0);
            idColumn.setSortType(TableColumn.SortType.DESCENDING);
            tableView.getSortOrder().add(idColumn);
        });
    }

    private void applyFilter() {
        // A new FilteredList over the loaded data replaces whatever the table showed; the
        // SortedList bound to the table's comparator keeps header-click sorting working on the
        // filtered view.
        FilteredList<Message> dataFilteredList = new FilteredList<>(dataObservableList);

        // With no filters no predicate is set, so every loaded message is shown.
        if (filterView.getFilterList().isEmpty()) {
            SortedList<Message> dataSortedList = new SortedList<>(dataFilteredList);
            dataSortedList.comparatorProperty().bind(tableView.comparatorProperty());
            tableView.setItems(dataSortedList);
        } else {
            SortedList<Message> dataSortedList = new SortedList<>(dataFilteredList);
            dataFilteredList.setPredicate(this::processFilter);
            dataSortedList.comparatorProperty().bind(tableView.comparatorProperty());
            tableView.setItems(dataSortedList);
        }

        tableView.sort();
    }

    private boolean processFilter(Message message) {
        // Filters are combined with AND: the loop stops at the first one that rejects the message,
        // so with a Sender name and a Type filter a row stays only if both checks pass. A filter
        // whose column text matches no case leaves ok unchanged and is ignored.
        boolean ok = true;

        for (Filter filter : filterView.getFilterList()) {
            String columnHeaderName = filter.getMenuButtonColumn().getText();

            switch (columnHeaderName) {
                case "ID":
                    ok = FilterUtils.check(filter, String.valueOf(message.getId()));
                    break;
                case "Sender ID":
                    ok = FilterUtils.check(filter, String.valueOf(message.getSenderId()));
                    break;
                case "Sender name":
                    ok = FilterUtils.check(filter, message.getSenderName());
                    break;
                case "Sender alias":
                    ok = FilterUtils.check(filter, message.getSenderAlias());
                    break;
                case "Date":
                    // Dates are matched as the string from UserDataUtils.stringFromDate, so filter
                    // text must follow that format.
                    ok = FilterUtils.check(filter, UserDataUtils.stringFromDate(message.getDate()));
                    break;
                case "Receiver ID":
                    ok = FilterUtils.check(filter, String.valueOf(message.getReceiverId()));
                    break;
                case "Receiver name":
                    ok = FilterUtils.check(filter, message.getReceiverName());
                    break;
                case "Receiver alias":
                    ok = FilterUtils.check(filter, message.getReceiverAlias());
                    break;
                case "Type":
                    ok = FilterUtils.check(filter, String.valueOf(message.getMessageType()));
                    break;
                case "Subtype":
                    ok = FilterUtils.check(filter, message.getSubtype().getLabel());
                    break;
                case "File name":
                    // String.valueOf turns a missing file name or text into the string "null",
                    // which is what the filter sees.
                    ok = FilterUtils.check(filter, String.valueOf(message.getFileName()));
                    break;
                case "Text":
                    ok = FilterUtils.check(filter, String.valueOf(message.getText()));
                    break;
            }

            if(!ok) {
                break;
            }
        }

        return ok;
    }

    private void update() {
        // Only text data for this user and server within dateRange is requested. The UI is blocked
        // first, and the callback is moved onto the FX thread with Platform.runLater because it
        // updates UI state.
        MessageFilter dataFilter = new MessageFilter();
        dataFilter.setSenderOrUserId(user.getUserId());
        dataFilter.setServerId(serverId);

        List<MessageDataType> dataTypes = new ArrayList<>();
        dataTypes.add(MessageDataType.Text);

        blockUI();
        Globals.CONNECTION_MANAGER.getMessageList(dataFilter, dataTypes, dateRange,
                (json, exception) -> Platform.runLater(() -> onMessageListReceived(json, exception)));
    }

    private void onMessageListReceived(String json, Exception exception) {
        // The overlay is removed on both outcomes; on failure the export buttons are disabled and
        // the previously loaded rows stay in place.
        unblockUI();

        if(exception != null) {
            exportManager.getExportHView().disableExportButtons(true);
            LOGGER.severe(String.format("Failed to get message list. %s", exception.getMessage()));
            Globals.NOTIFICATION_MANAGER.error(exception);
            return;
        }

        exportManager.getExportHView().disableExportButtons(false);

        final JSONObject jsonObject = new JSONObject(json);
        final JSONArray messageArray = jsonObject.getJSONArray("messages");

        final List<Message> messagesToAdd = new ArrayList<>();
        // Each entry of the "messages" array becomes a Message; with messageListIds set to [5, 9],
        // only messages 5 and 9 are kept.
        for (int i = 0; i < messageArray.length(); i++) {
            final Message message = Message.fromJson(messageArray.getJSONObject(i));

            if(messageListIds == null || messageListIds.contains(message.getId())) {
                messagesToAdd.add(message);
            }
        }

        // setAll replaces the content in one change, which any filtered and sorted wrappers from
        // applyFilter follow; the explicit sort reapplies the current sort order to the new rows.
        dataObservableList.setAll(messagesToAdd);

        tableView.layout();
        tableView.sort();
    }

    private TableView<Message> createTableView() {
        final TableView<Message> result = new TableView<>();
        result.setItems(dataObservableList);
        result.setId("tableView");
        result.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        result.setRowFactory(table -> new MessageTableRow(serverId));

        fillWithColumns(result);

        return result;
    }

    private void fillWithColumns(TableView<Message> result) {
        result.getColumns().addAll(columnFactory.createIdColumn(), columnFactory.createSenderIdColumn(), columnFactory.createSenderNameColumn(),
                columnFactory.createSenderAliasColumn(), columnFactory.createReceiverIdColumn(), columnFactory.createReceiverNameColumn(),
                columnFactory.createReceiverAliasColumn(), columnFactory.createTypeColumn(), columnFactory.createSubtypeColumn(),
                columnFactory.createDateColumn(), columnFactory.createTextColumn(), columnFactory.createFileNameColumn());
    }

    /**
     * A second call while loading does nothing. Because the layer is added last, it sits above the
     * table and export bar in the StackPane.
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
