/*
 * Builds the record list screen: a filter accordion above a table of records, a right-click menu
 * for starting and stopping decoding, and an overlay that blocks input while loading. init must
 * run before any other method, since it creates the table, menu and filter view and stores the
 * controller. Menu actions, row creation and filter acceptance all call into that controller. The
 * controller in turn supplies rows through setItems and toggles the overlay through blockUI and
 * unblockUI.
 */
package com.norvivex.recorder.kenwood_server.view;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.gui.commons.BlockLayer;
import com.norvivex.recorder.gui.filters.FilterView;
import com.norvivex.recorder.kenwood_server.controller.RecordListController;
import com.norvivex.recorder.kenwood_server.model.Record;
import com.norvivex.recorder.kenwood_server.model.RecordStatus;
import com.norvivex.recorder.kenwood_server.view.table.RecordColumnFactory;
import com.norvivex.recorder.kenwood_server.view.table.RecordTableRow;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Accordion;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class RecordListView extends StackPane {

   private RecordListController controller;
   private FilterView filterView;

   private TableView<Record> tableView;
   private BlockLayer blockLayer;
   private ContextMenu contextMenu;

   public RecordListView() {
      setPrefWidth(960);
      setPrefHeight(675);
   }

   /**
    * The controller is stored first because the row factory and menu actions read it, and the
    * table is created before the filter accordion, which is built around it.
    */
   public void init(final RecordListController controller) {
      this.controller = controller;

      createTableView();
      createContextMenu();

      filterView = new FilterView();

      final Accordion accordion = filterView.createFilterAccordion(tableView);
      filterView.getAcceptButton().setOnAction(event -> onFilterApplied(event));

      final VBox contentBox = new VBox(accordion, tableView);

      getChildren().add(contentBox);

      // Lets this pane take spare height when it is placed inside a VBox parent.
      VBox.setVgrow(this, Priority.ALWAYS);
   }

   private void createContextMenu() {
      final MenuItem startMenuItem = new MenuItem(Globals.STRINGS_BUNDLE.getString("start_decode"));
      final MenuItem stopMenuItem = new MenuItem(Globals.STRINGS_BUNDLE.getString("stop_decode"));

      // Acts on whichever record is selected when the item is clicked; showContextMenu opens the
      // menu only when a record is selected.
      startMenuItem.setOnAction(event -> controller.onStartDecode(tableView.getSelectionModel().getSelectedItem()));
      stopMenuItem.setOnAction(event -> controller.onStopDecode(tableView.getSelectionModel().getSelectedItem()));

      contextMenu = new ContextMenu();
      contextMenu.getItems().addAll(startMenuItem, stopMenuItem);
      contextMenu.setAutoHide(true);
   }

   private void createTableView() {
      tableView = new TableView<>();
      tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
      VBox.setVgrow(tableView, Priority.ALWAYS);
      tableView.setId("tableView");

      tableView.getColumns().addAll(
            RecordColumnFactory.createIdColumn(),
            RecordColumnFactory.createSourceIdColumn(),
            RecordColumnFactory.createDestinationIdColumn(),
            RecordColumnFactory.createCallTypeColumn(),
            RecordColumnFactory.createIsEmergencyColumn(),
            RecordColumnFactory.createUpdatedColumn(),
            RecordColumnFactory.createDurationColumn(),
            RecordColumnFactory.createStatusColumn()
      );
      // Each new row is given the controller's audio player row component.
      tableView.setRowFactory(view -> new RecordTableRow(controller.getAudioPlayerRow()));
      // An event filter sees every click on the table before the table's own cells handle it.
      tableView.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
         showContextMenu(event);
      });
   }

   private void onFilterApplied(final ActionEvent event) {
      controller.applyFilter(filterView.getFilterList());
   }

   public void setItems(final ObservableList<Record> records) {
      tableView.setItems(records);
   }

   private void showContextMenu(final MouseEvent event) {
      // Hides any open menu on every click, so a left click anywhere in the table closes it.
      contextMenu.hide();
      final Record record = tableView.getSelectionModel().getSelectedItem();
      if (event.getButton() == MouseButton.SECONDARY && record != null) {
         // Items are found by their label text, so these bundle keys must match the ones used in
         // createContextMenu. Start is enabled only for RAW records and stop only for CONVERTING
         // ones; for example, a CONVERTING record gets start disabled and stop enabled.
         contextMenu.getItems().forEach(menuItem -> {
            if (menuItem.getText().equals(Globals.STRINGS_BUNDLE.getString("start_decode"))) {
               menuItem.setDisable(record.getStatus() != RecordStatus.RAW);
            } else if (menuItem.getText().equals(Globals.STRINGS_BUNDLE.getString("stop_decode"))) {
               menuItem.setDisable(record.getStatus() != RecordStatus.CONVERTING);
            }
         });
         contextMenu.show(tableView, event.getScreenX(), event.getScreenY());
      }
   }

   /**
    * A second call while already blocked returns early, so overlays never stack and a single
    * unblockUI call clears the block.
    */
   public synchronized void blockUI() {
      if (blockLayer != null) {
         return;
      }

      tableView.setDisable(true);

      blockLayer = new BlockLayer(Globals.STRINGS_BUNDLE.getString("loading"));
      // Added as the last child of the StackPane, so the overlay sits above the table and filters.
      getChildren().add(blockLayer);
   }

   public synchronized void unblockUI() {
      if (blockLayer == null) {
         return;
      }

      tableView.setDisable(false);

      getChildren().remove(blockLayer);
      // Cleared so that the next blockUI builds a fresh overlay.
      blockLayer = null;
   }

   public void refresh() {
      tableView.refresh();
   }
}
