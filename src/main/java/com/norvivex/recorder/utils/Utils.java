/*
 * Opens JavaFX file dialogs over the main stage and fetches call records, either from a file
 * already registered with FileAccessManager or by streaming them from the server into a temp file.
 * downloadCallRecord picks the target path and blocks the main window during the transfer. It then
 * hands the outcome to processGetCallResult, which unblocks the window and calls the read or error
 * callback. Both methods share the static localTargetFile, so the callback gets whatever path that
 * field holds when it runs.
 */
package com.norvivex.recorder.utils;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.gui.commons.BlockLayer;
import com.norvivex.recorder.models.FileAccessManager;
import com.norvivex.recorder.network.operations.calls.GetCallRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.stage.FileChooser;

public class Utils {
    private final static Logger LOGGER = Logger.getLogger(Utils.class.getName());

    /**
     * SimpleDateFormat keeps mutable state, so this single shared instance is meant to be used
     * from one thread at a time.
     */
    private static final DateFormat INITIAL_FILENAME_DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy_HH.mm.ss", Locale.ENGLISH);

    public static DateFormat getInitialFilenameDateFormat() { return INITIAL_FILENAME_DATE_FORMAT; }

    /**
     * Like the other dialogs here, it must run on the JavaFX application thread and returns null
     * when the user cancels.
     */
    public static File getSaveWavFileInstance(String initialFileName) {
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter wavFilter = new FileChooser.ExtensionFilter("WAV files (*.wav)", "*.wav");
        fileChooser.getExtensionFilters().add(wavFilter);
        fileChooser.setSelectedExtensionFilter(wavFilter);
        fileChooser.setTitle("Save record");
        fileChooser.setInitialFileName(initialFileName);
        return fileChooser.showSaveDialog(Globals.WINDOW_MANAGER.getMainStage());
    }

    /**
     * The title, filter label and pattern come from the caller, for example "MP4 files" with
     * "*.mp4".
     */
    public static File getSaveMp4FileInstance(String initialFileName, String actiontext, String description, String extention) {
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter wavFilter = new FileChooser.ExtensionFilter(description, extention);
        fileChooser.getExtensionFilters().add(wavFilter);
        fileChooser.setSelectedExtensionFilter(wavFilter);
        fileChooser.setTitle(actiontext);
        fileChooser.setInitialFileName(initialFileName);
        return fileChooser.showSaveDialog(Globals.WINDOW_MANAGER.getMainStage());
    }

    public static File getOpenFileInstance(String initialFileName, String actiontext, String description, String extention) {
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter wavFilter = new FileChooser.ExtensionFilter(description, extention);
        fileChooser.getExtensionFilters().add(wavFilter);
        fileChooser.setSelectedExtensionFilter(wavFilter);
        fileChooser.setTitle(actiontext);
        fileChooser.setInitialFileName(initialFileName);
        return fileChooser.showOpenDialog(Globals.WINDOW_MANAGER.getMainStage());
    }

    /**
     * The name is the sender id, an underscore, then the time in dd.MM.yyyy_HH.mm.ss form, so
     * sender 42 yields a name starting "42_".
     */
    public static String getInitialFileName(int senderId, Date date) {
        return String.format("%d_%s", senderId, INITIAL_FILENAME_DATE_FORMAT.format(date));
    }

    private static File localTargetFile = null;
    private static String initialFileName = null;

    // Download call record from server or get it locally.
    public static File downloadCallRecord(int serverPort, int callId, String initFileName, GetCallRecord.DownloadType downloadType, BiConsumer<String, GetCallRecord.DownloadType> callbackOnRead, Consumer<String> onError) {
        localTargetFile = null;
        initialFileName = initFileName;
        // The prefix makes the cache key depend on the download type, so each type of the same
        // record is looked up and stored under its own name.
        initialFileName = downloadType.getPrefix() + initialFileName;
        localTargetFile = FileAccessManager.getFile(initialFileName);
        // A missing entry and a zero-length file both count as not cached and lead to a fresh
        // download into the system temp directory.
        if (localTargetFile == null || localTargetFile.length() == 0) {
            localTargetFile = new File(System.getProperty("java.io.tmpdir"), initialFileName);

            if (localTargetFile == null) {
                LOGGER.info("File downloading was canceled");
                return null;
            }

            try {
                // The cancel action clears this holder, so a transfer that still finishes after a
                // cancel reaches processGetCallResult with a null callback and only unblocks the
                // window.
                List<BiConsumer<String, GetCallRecord.DownloadType>> callbackHolder = new CopyOnWriteArrayList<>();
                callbackHolder.add(callbackOnRead);

                String blockText = String.format("%s: %s",
                        Globals.STRINGS_BUNDLE.getString("downloading_file"),
                        localTargetFile.getName());
                BlockLayer blockLayer = Globals.WINDOW_MANAGER.getMainWindowController().block(blockText, () -> {
                    onError.accept("User cancel");
                    callbackHolder.clear();
                });

                // The error callback receives null on success; progress updates feed the block
                // layer.
                Globals.CONNECTION_MANAGER.getCallRecord(serverPort, callId, new FileOutputStream(localTargetFile), downloadType, error -> {
                    if(error == null) {
                        // Registering the path only on success lets later calls reuse the file
                        // instead of downloading again.
                        FileAccessManager.putFile(initialFileName, localTargetFile.getAbsolutePath());
                        processGetCallResult(error, downloadType, callbackHolder.size()>0 ? callbackHolder.get(0) : null, onError);
                    } else if( error.getMessage() != null && error.getMessage().contains("Not opus format") && downloadType != GetCallRecord.DownloadType.TAMessage) {
                        Platform.runLater( () -> {
                            Globals.WINDOW_MANAGER.getMainWindowController().unblock();
                            downloadCallRecord( serverPort, callId, initFileName, GetCallRecord.DownloadType.TAMessage, callbackOnRead, onError );
                        });
                    } else {
                        processGetCallResult(error, downloadType, null, onError);
                    }
                }, blockLayer::setProgress);

            } catch (IOException e) {
                // Opening the temp file failed before any request was sent, so the window is
                // unblocked and the error reported here.
                LOGGER.severe(String.format("Failed to save the call record. %s", e.getMessage()));
                Globals.WINDOW_MANAGER.getMainWindowController().unblock();
                Globals.NOTIFICATION_MANAGER.error(Globals.NOTIFICATION_BUNDLE.getString("save_call_record"), e);
                onError.accept(e.getMessage());
            }
        } else {
            // For a cached file, the result is delivered later on the JavaFX thread, after the
            // path has been returned.
            Platform.runLater(() -> processGetCallResult(null, downloadType, callbackOnRead, onError));
        }
        return localTargetFile;
    }

    /**
     * Unblocking and the read callback run on the JavaFX thread. A non-null error is logged and
     * notified, and its message goes to the error callback; a message mentioning "Encryption"
     * selects the encrypted-record notice.
     */
    private static void processGetCallResult(Exception e, GetCallRecord.DownloadType downType, BiConsumer<String, GetCallRecord.DownloadType> callbackOnRead, Consumer<String> callbackOnError) {
        Platform.runLater( () -> {
            Globals.WINDOW_MANAGER.getMainWindowController().unblock();
            if (callbackOnRead != null) {
                // Passing filename of downloaded call record to callback.
                callbackOnRead.accept(localTargetFile.getAbsolutePath(), downType);
            }
        });
        if ( e != null ) {
            LOGGER.severe("Failed to execute download record operation.\n" + e.getMessage());
            if(e.getMessage() != null && e.getMessage().contains("Encryption"))
                Globals.NOTIFICATION_MANAGER.error(Globals.NOTIFICATION_BUNDLE.getString("unable_get_encrypted"));
            else
                Globals.NOTIFICATION_MANAGER.error(Globals.NOTIFICATION_BUNDLE.getString("download_record"), e.getMessage());
            callbackOnError.accept(e.getMessage());
        }
    }

    //-----------------------------------------------------------------------
    // Constants
    private static final int NOT_FOUND = -1;

    private final static char UNIX_SEPARATOR = '/';

    /**
     * The Windows separator character.
     */
    private final static char WINDOWS_SEPARATOR = '\\';

    /**
     * The extension separator character.
     */
    public static final char EXTENSION_SEPARATOR = '.';

}
