package com.norvivex.recorder.converter;

import com.norvivex.recorder.converter.mix.MixTaMsgConvertDelegate;
import com.norvivex.recorder.gui.commons.BlockLayer;
import com.norvivex.recorder.video.PTTVideoRecord;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import org.apache.commons.lang3.exception.ExceptionUtils;

import norvivex.Globals;

/**
 * A converter for TA file with messages to archived multiple formats.
 */
public class TaMessageConverter {

    private static final Logger LOGGER = Logger.getLogger(TaMessageConverter.class.getName());

    /**
     * Each conversion runs on a thread from this instance's own cached pool, off the FX
     * application thread.
     */
    private Executor executor = Executors.newCachedThreadPool();

    /**
     * Method for saving TA format input file to local MP4 video. The conversion runs asynchronously
     * while the main window is blocked.
     * @param chunks {@link Stream} of byte chunks to save them to file.
     * @param callVideoListStream will return {@link PTTVideoRecord} stream metrics.
     * @param chunkCount is a chunks count.
     * @param fileName final video name.
     */
    public void saveToMp4File(Stream<byte[]> chunks, Stream<PTTVideoRecord> callVideoListStream,
                              long chunkCount, String fileName) {

        // Access check. Make sure the output file can be created.
        File file = new File(fileName);
        // Only a file that does not exist yet is probed by creating it. An existing file passes
        // straight to conversion.
        if (!file.exists()) {
            try {
                boolean success = file.createNewFile();
                if (!success) {
                    // Alerts are shown directly, so this method must be called on the FX
                    // application thread.
                    new Alert(Alert.AlertType.ERROR, Globals.mBundle.getString("not_enough_ac_failure"), new ButtonType[0]).show();
                    return;
                }
            } catch (IOException e) {
                new Alert(Alert.AlertType.ERROR, Globals.mBundle.getString("not_enough_ac_failure"), new ButtonType[0]).show();
                return;
            }
        }

        LOGGER.info("Access check is OK.");

        // A fixed scaling factor passed to saveToFile for every export.
        float factor = (float) 0.25;

        // The window is blocked before the task is submitted. blockLayer::setProgress is then
        // called from the worker thread with values from 0.0 to 1.0.
        BlockLayer blockLayer = com.norvivex.recorder.Globals.WINDOW_MANAGER.getMainWindowController().block(Globals.
                mBundle.getString("converting"));

        // Async processing.
        executor.execute(() -> {
            try {
                // Mix async video to file.
                LOGGER.info("Starting mixing to file...");

                // A new delegate per conversion, so no state is shared between exports.
                MixTaMsgConvertDelegate mixTaMsgConvertDelegate = new MixTaMsgConvertDelegate();

                mixTaMsgConvertDelegate.saveToFile(chunks, chunkCount, fileName,
                        callVideoListStream, factor, blockLayer::setProgress, this::onFinished);
            } catch (Exception e) {
                LOGGER.warning(ExceptionUtils.getStackTrace(e));
                com.norvivex.recorder.Globals.NOTIFICATION_MANAGER.error(Globals.mBundle.getString("failed_video_save"),
                        e.getMessage());
                // This runs on the worker thread, so unblocking is posted to the FX application
                // thread.
                Platform.runLater(() -> {
                    com.norvivex.recorder.Globals.WINDOW_MANAGER.getMainWindowController().unblock();
                });
            }
        });
    }

    /**
     * Method that handles succeeded or failed result from {@link ITaMsgConvertDelegate#saveToFile} processing.
     * @param ex {@link Exception} that was thrown, can be {@code null}.
     */
    private void onFinished(Exception ex) {
        // Called from the delegate's thread. A null ex means the save succeeded.
        LOGGER.info("Mixing was finished successfully.");

        // Unblocking is posted before the error is handled, so the window is released on failure
        // too.
        Platform.runLater(() -> {
            com.norvivex.recorder.Globals.WINDOW_MANAGER.getMainWindowController().unblock();
        });

        if (ex != null) {
            LOGGER.warning(ExceptionUtils.getStackTrace(ex));
            com.norvivex.recorder.Globals.NOTIFICATION_MANAGER.error(Globals.mBundle.getString("failed_video_save"),
                    ex.getMessage());
        }
    }


}
