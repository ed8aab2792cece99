package com.norvivex.recorder;

import javafx.application.Application;
import javafx.stage.Stage;

/**
 * Starts the recorder client.
 */
public class RecorderApp extends Application {

    @Override
    public void start(Stage primaryStage) throws Exception {
        new Core().execute(primaryStage);
    }
}
