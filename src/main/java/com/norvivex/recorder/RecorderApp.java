package com.norvivex.recorder;

import javafx.application.Application;
import javafx.stage.Stage;

import norvivex.service.NorvivexService;

/**
 * Starts the recorder client. It uses the console's service (encryption plugin, user manager) and
 * settings, so the service is built first, on the FX thread, as the console's start does.
 */
public class RecorderApp extends Application {

    @Override
    public void start(Stage primaryStage) throws Exception {
        norvivex.Globals.SERVICE = new NorvivexService();
        new Core().execute(primaryStage);
    }

    /**
     * The console's service keeps threads of its own running.
     */
    @Override
    public void stop() {
        System.exit(0);
    }
}
