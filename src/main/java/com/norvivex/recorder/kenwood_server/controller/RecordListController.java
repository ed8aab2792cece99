/*
 * Ties a RecordService to the record list screen. Records fetched for the control pane's date
 * range go into recordList. A SortedList and then a FilteredList wrap it before the list view
 * shows them, so filters never alter the fetched data. Fetch, decode-start and decode-stop results
 * come back through callbacks that are moved to the FX thread before touching the view. The screen
 * is a StackPane holding the control pane, the list and the player row, with an optional block
 * overlay on top.
 */
package com.norvivex.recorder.kenwood_server.controller;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.gui.commons.BlockLayer;
import com.norvivex.recorder.gui.controllers.userdata.tabs.AudioPlayerRow;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.gui.filters.Filter;
import com.norvivex.recorder.kenwood_server.model.Record;
import com.norvivex.recorder.kenwood_server.model.RecordStatus;
import com.norvivex.recorder.kenwood_server.service.RecordService;
import com.norvivex.recorder.kenwood_server.view.RecordListView;
import com.norvivex.recorder.utils.FilterUtils;

import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import norvivex.dc.common.Callback;

public class RecordListController {

  private final RecordListView listView;
  private final ControlPane controlPane;

  /**
   * Source list; only updateList replaces its contents.
   */
  private final ObservableList<Record> recordList;
  private final SortedList<Record> sortedRecords;
  private final FilteredList<Record> filteredList;
  private final RecordService service;
  private Callback closeRequestHandler;
  private AudioPlayerRow audioPlayerRow;
  private StackPane view;
  private BlockLayer blockLayer;

  public RecordListController(RecordService service, AudioPlayerRow audioPlayerRow,
  Callback closeRequestHandler) {
    this.service = service;
    this.closeRequestHandler = closeRequestHandler;

    listView = new RecordListView();
    this.audioPlayerRow = audioPlayerRow;
    controlPane = new ControlPane(service.getServer());

    // The back button closes the screen through the handler the caller supplies.
    controlPane.getBackButton().setOnAction((event) -> closeRequestHandler.call());

    recordList = FXCollections.observableArrayList();
    sortedRecords = new SortedList<>(recordList);
    filteredList = new FilteredList<>(sortedRecords);
    // The view gets this controller before its items are set, and the control pane gets it before
    // the first fetch below.
    listView.init(this);
    listView.setItems(filteredList);
    controlPane.setController(this);

    buildView();
    // The first fetch uses the picker defaults, the last hour.
    updateList();
  }

  private void buildView() {
    view = new StackPane();

    VBox contentBox = new VBox(controlPane, listView, audioPlayerRow.createAudioPlayerRow());
    contentBox.setPrefWidth(960);
    contentBox.setPrefHeight(675);

    view.getChildren().add(contentBox);
  }

  public void applyTimeRange() {
    updateList();
  }

  public void applyFilter(List<Filter> list) {
    // Each call replaces the previous predicate. A record is shown only if every filter accepts
    // it, and an empty filter list shows all records.
    filteredList.setPredicate((record) -> {
      for (Filter filter : list) {
        if (!FilterUtils.checkRecordData(filter, record)) {
          return false;
        }
      }
      return true;
    });
  }

  private void updateList() {
    Date startDate = controlPane.getStartDate();
    Date endDate = controlPane.getEndDate();
    // The list stays blocked until the service callback runs, whether the fetch succeeds or fails.
    listView.blockUI();

    service.getAll(new DateRange(startDate, endDate),
        (list, error) -> {
          Platform.runLater(() -> {
            listView.unblockUI();

            if (error == null) {
              // setAll replaces the records wholesale, and the current filter predicate applies to
              // the new ones.
              recordList.setAll(list);
            } else {
              String description = Globals.NOTIFICATION_BUNDLE
                  .getString("get_records");
              Globals.NOTIFICATION_MANAGER
                  .error(description + " : " + error.getMessage());
              // A failed fetch closes the whole screen after the error is shown.
              closeRequestHandler.call();
            }
          });
        });
  }

  public void onStartDecode(Record record) {

    if (record != null) {
      // Like updateList, the callback is posted to the FX thread before it touches the view.
      service.startDecode(record.getId(), (throwable) -> Platform.runLater(() -> {
        if (throwable != null) {
          Globals.NOTIFICATION_MANAGER.error(throwable.getMessage());
        } else {
          // The status changes in place, which the observable list does not notice, so the view is
          // refreshed by hand.
          record.setStatus(RecordStatus.CONVERTING);
          listView.refresh();
        }
      }));
    }
  }

  public void onStopDecode(Record record) {
    if (record != null) {
      service.stopDecode(record.getId(), (throwable) -> Platform.runLater(() -> {
        if (throwable != null) {
          Globals.NOTIFICATION_MANAGER.error(throwable.getMessage());
        } else {
          // Stopping a decode puts the record back to RAW and refreshes the view for the same
          // reason as in onStartDecode.
          record.setStatus(RecordStatus.RAW);
          listView.refresh();
        }
      }));
    }
  }

  public AudioPlayerRow getAudioPlayerRow() {
    return audioPlayerRow;
  }

  public Parent getView() {
    return view;
  }

  /**
   * Only one overlay exists at a time; a second call while blocked is ignored, including its text.
   */
  public void block(String text) {
    if (blockLayer != null) {
      return;
    }
    blockLayer = new BlockLayer(text);
    view.getChildren().add(blockLayer);
  }

  /**
   * Calling this when not blocked does nothing.
   */
  public void unblock() {
    if (blockLayer == null) {
      return;
    }
    view.getChildren().remove(blockLayer);
    blockLayer = null;
  }
}
