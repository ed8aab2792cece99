package com.norvivex.recorder;

import javafx.application.Application;

/**
 * Plain main class of the recorder client: it does not extend Application, so it also starts
 * with the JavaFX jars on the class path.
 */
public class RecorderLauncher {
    public static void main(String[] args) {
        Application.launch(RecorderApp.class, args);
    }
}
