package com.norvivex.recorder.gui.controllers.userdata.tabs;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

/**
 * Tab header: the tab title after a dot that is red while the server records this kind of data and
 * grey while it does not.
 */
public class UserTabHeaderView extends HBox {

    private final Circle icon = new Circle(4);

    public UserTabHeaderView(String text, boolean isRecording) {
        super(5);
        setAlignment(Pos.CENTER_LEFT);
        getChildren().addAll(icon, new Label(text));
        setIconState(isRecording);
    }

    public void setIconState(boolean isRecording) {
        icon.setFill(isRecording ? Color.RED : Color.GREY);
    }
}
