package norvivex.plugins;

import javafx.application.Platform;

import norvivex.service.MessageType;
import norvivex.service.ProtocolContext;

/**
 * @see ProtocolContext
 *
 * This ProtocolHandler is used to handle messages received by ProtocolProvider.
 *
 */
public abstract class ProtocolHandler {

    /**
     * Each handler must decode the payload itself according to the message type.
     */
    public abstract void handleMessage(MessageType messageType, byte[] payload, ProtocolContext protocolContext);

    /**
     * Run a runnable on the JavaFX application thread.
     */
    protected static void runOnMainThread(Runnable runnable) {
        // This returns at once, and the runnable runs later on the JavaFX thread.
        Platform.runLater(runnable);
    }
}
