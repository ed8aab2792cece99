package norvivex.dc.core;

import javafx.application.Application;

/**
 * Plain main for the console: with JavaFX on the class path the main class must not be an
 * Application.
 */
public class Launcher {

    public static void main(String[] args) {
        Application.launch(NorvivexDC.class, args);
    }
}
