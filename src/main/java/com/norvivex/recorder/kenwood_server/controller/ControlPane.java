/*
 * Header pane of the record list. The left side shows a back button with the server's host and
 * port; the right side shows start and end date pickers with an apply button. Both pickers start
 * out covering the last hour, ending now. Its only behavior is forwarding apply to the
 * RecordListController set through setController, while the owner wires the back button through
 * getBackButton and reads the range through getStartDate and getEndDate.
 */
package com.norvivex.recorder.kenwood_server.controller;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.date.DatePicker;
import com.norvivex.recorder.gui.date.DatePickerType;

import java.util.Date;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ControlPane extends BorderPane {
  private static final double MAX_DATE_PICKER_WIDTH = 220;
  /**
   * Milliseconds in a day; DAY / 24 is 3_600_000, one hour.
   */
  private static final long DAY = 86_400_000L;

  private RecordListController controller;

  // NODES
  private DatePicker startDatePicker;
  private DatePicker endDatePicker;
  private Button backButton;

  public ControlPane(Server server) {
    // BUILD DATE PICKER NODE
    VBox datePickerContainer = new VBox();
    datePickerContainer.setId("datePickerContainer");

    Label titleLabel = new Label(
        Globals.STRINGS_BUNDLE.getString("time_range"));
    Label fromLabel = new Label(Globals.STRINGS_BUNDLE.getString("from"));
    Label toLabel = new Label(Globals.STRINGS_BUNDLE.getString("to"));

    startDatePicker = new DatePicker(DatePickerType.StartDate);
    Date startDate = new Date();
    // Start = now - one hour.
    startDate.setTime(startDate.getTime() - DAY / 24);
    startDatePicker.setDateTime(startDate);

    // The end picker starts one hour after the start, at now.
    endDatePicker = new DatePicker(DatePickerType.EndDate);
    endDatePicker.setDateTime(new Date(startDate.getTime() + DAY / 24));

    startDatePicker.setMaxWidth(MAX_DATE_PICKER_WIDTH);
    endDatePicker.setMaxWidth(MAX_DATE_PICKER_WIDTH);

    Button applyButton = new Button(
        Globals.STRINGS_BUNDLE.getString("apply"));
    applyButton.setOnAction(this::onApplyPressed);
    applyButton.setAlignment(Pos.CENTER);

    VBox labelsVBox = new VBox(fromLabel, toLabel);
    labelsVBox.getStyleClass().add("labelsVBox");

    VBox pickersVBox = new VBox(startDatePicker, endDatePicker);
    pickersVBox.getStyleClass().add("pickersVBox");

    HBox labelsAndPickersHBox = new HBox();
    labelsAndPickersHBox.getStyleClass().add("labelsAndPickersHBox");
    labelsAndPickersHBox.getChildren().add(labelsVBox);
    labelsAndPickersHBox.getChildren().add(pickersVBox);

    // The labels and pickers sit in separate VBoxes side by side, so each label lines up with its
    // picker only through matching row order.
    VBox vBox = new VBox(titleLabel, labelsAndPickersHBox, applyButton);
    vBox.setSpacing(5);
    vBox.setAlignment(Pos.CENTER);

    datePickerContainer.getChildren().add(vBox);

    backButton = new Button("Back");

    Label serverLabel = new Label();
    Label portLabel = new Label();

    // Each label reads the localized name, then ": ", then the value, e.g. the host label text
    // followed by server.getHost().
    serverLabel.setText(String.format("%s: %s",
        Globals.STRINGS_BUNDLE.getString("label_server_host"),
        server.getHost()));

    portLabel.setText(String.format("%s: %s",
        Globals.STRINGS_BUNDLE.getString("label_server_port"),
        server.getPort()));

    VBox leftBox = new VBox(backButton, serverLabel, portLabel);
    leftBox.setId("infoBox");

    setLeft(leftBox);
    setRight(datePickerContainer);

    setId("headerHBox");
  }

  /**
   * setController must have been called before the button is pressed, since this dereferences
   * controller.
   */
  private void onApplyPressed(ActionEvent event) {
    controller.applyTimeRange();
  }

  /**
   * Read on each list refresh, so the current picker value is used rather than the constructor
   * default.
   */
  public Date getStartDate() {
    return startDatePicker.getDateTime();
  }

  public Date getEndDate() {
    return endDatePicker.getDateTime();
  }

  public void setController(RecordListController controller) {
    this.controller = controller;
  }

  /**
   * No action is set here; the caller attaches it.
   */
  public Button getBackButton() {
    return backButton;
  }
}
