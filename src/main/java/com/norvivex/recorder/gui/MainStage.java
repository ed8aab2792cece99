package com.norvivex.recorder.gui;

import com.norvivex.recorder.Globals;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Window of a connected server. The record server's view needs the wider minimum.
 */
public class MainStage extends Stage {

    public MainStage() {
        setTitle(Globals.APP_NAME);
        setMinHeight(Globals.MIN_HEIGHT_STAGE);
        setMinWidth(Globals.SERVER != null && Globals.SERVER.isKenwood()
                ? Globals.KENWOOD_MIN_WIDTH_STAGE : Globals.MIN_WIDTH_STAGE);
    }

    /**
     * Shows the view in a new scene with the common style sheet.
     */
    public void setParent(Parent parent) {
        setScene(new Scene(parent));
        getScene().getStylesheets().add("style/color.css");
    }
}
