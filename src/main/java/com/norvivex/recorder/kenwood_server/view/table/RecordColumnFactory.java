/*
 * Creates the record table's columns, each bound by name to a Record property through
 * PropertyValueFactory. The type, time, duration and status columns also install a custom cell
 * that renders the raw value. The other columns show the value's default text. Header titles are
 * fixed strings rather than bundle lookups.
 */
package com.norvivex.recorder.kenwood_server.view.table;

import com.norvivex.recorder.gui.controllers.userdata.tabs.TimeCell;
import com.norvivex.recorder.kenwood_server.model.Record;
import com.norvivex.recorder.kenwood_server.model.RecordStatus;

import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

public class RecordColumnFactory {
   public static TableColumn<Record, Integer> createIdColumn() {
      final TableColumn<Record, Integer> result = new TableColumn<>("ID");
      // PropertyValueFactory resolves "id" by reflection to idProperty() or getId() on Record, so
      // renaming that accessor without changing this string leaves the column empty.
      result.setCellValueFactory(new PropertyValueFactory<>("id"));
      return result;
   }

   public static TableColumn<Record, Integer> createSourceIdColumn() {
      final TableColumn<Record, Integer> result = new TableColumn<>("Source ID");
      result.setCellValueFactory(new PropertyValueFactory<>("sourceId"));
      return result;
   }

   public static TableColumn<Record, Integer> createDestinationIdColumn() {
      final TableColumn<Record, Integer> result = new TableColumn<>("Destination ID");
      result.setCellValueFactory(new PropertyValueFactory<>("destinationId"));
      return result;
   }

   public static TableColumn<Record, Integer> createCallTypeColumn() {
      final TableColumn<Record, Integer> result = new TableColumn<>("Type");
      result.setCellValueFactory(new PropertyValueFactory<>("callType"));
      result.setCellFactory(column -> new CallTypeCell<>());
      return result;
   }

   public static TableColumn<Record, Boolean> createIsEmergencyColumn() {
      final TableColumn<Record, Boolean> result = new TableColumn<>("Emergency");
      // Because the property is Boolean, the lookup also accepts an isEmergency() getter.
      result.setCellValueFactory(new PropertyValueFactory<>("emergency"));
      return result;
   }

   public static TableColumn<Record, String> createUpdatedColumn() {
      final TableColumn<Record, String> result = new TableColumn<>("Time");
      // The value arrives as a String and DateTimeCell formats it for display.
      result.setCellValueFactory(new PropertyValueFactory<>("updateTime"));
      result.setCellFactory(column -> new DateTimeCell<>());
      return result;
   }

   public static TableColumn<Record, Long> createDurationColumn() {
      final TableColumn<Record, Long> result = new TableColumn<>("Duration");
      result.setCellValueFactory(new PropertyValueFactory<>("duration"));
      // The Long duration value is rendered by TimeCell.
      result.setCellFactory(column -> new TimeCell<>());
      return result;
   }

   public static TableColumn<Record, RecordStatus> createStatusColumn() {
      final TableColumn<Record, RecordStatus> result = new TableColumn<>("Status");
      result.setCellValueFactory(new PropertyValueFactory<>("status"));
      result.setCellFactory(column -> new StatusCell<>());
      return result;
   }
}
