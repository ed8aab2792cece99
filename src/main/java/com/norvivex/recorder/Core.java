package com.norvivex.recorder;

import java.io.IOException;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * This class is responsible for starting the graphical user interface of T.Recorder as well as setting all the initializing settings.
 */
class Core {

    private static final Logger LOGGER = Logger.getLogger(Core.class.getName());

    /**
     * Method for starting the graphical user interface of T.Recorder.
     *
     * @param primaryStage the primary stage of T.Recorder GUI.
     * @throws IOException if the main window could not be started.
     */
    void execute(Stage primaryStage) throws IOException {
        LOGGER.info("Starting T.Recorder application.");
        // Uncaught exceptions from any thread without its own handler are posted to the FX
        // application thread, so the notification manager is only called there.
        Thread.setDefaultUncaughtExceptionHandler((th, ex) -> Platform.runLater(() -> {
            Globals.NOTIFICATION_MANAGER.error(ex);
            ex.printStackTrace();
        }));
        // The handler is installed first so failures in threads started by the window are also
        // reported.
        Globals.WINDOW_MANAGER.start(primaryStage);
    }
}
