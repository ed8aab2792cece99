package com.norvivex.recorder.network.file;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Message;
import com.norvivex.recorder.network.execution.OperationExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;

/**
 * Downloads message attachments from the current server, one per message at a time. A download is
 * listed from its start until it ends, so views opened meanwhile can follow it.
 */
public class DownloadAttachmentManager {
    private final Map<Integer, AttachmentDownloader> downloaders = new ConcurrentHashMap<>();

    /**
     * The running download of the message's attachment, or null.
     */
    public AttachmentDownloader getAttachementDownloader(int messageId) {
        return downloaders.get(messageId);
    }

    /**
     * Starts writing the message's attachment into the file. Delegates added on the FX thread
     * right after this call still hear the start.
     */
    public AttachmentDownloader download(File file, Message message) {
        AttachmentDownloader downloader = new AttachmentDownloader(message.getId());
        downloaders.put(message.getId(), downloader);
        Platform.runLater(downloader::started);
        Globals.EXECUTOR_SERVICE.execute(() -> {
            OperationExecutor operationExecutor = new OperationExecutor();
            operationExecutor.initialize(Globals.SERVER);
            try {
                operationExecutor.executeGetMessageFile(message.getServerId(), message.getId(),
                        new FileOutputStream(file), exception -> onEnded(downloader, message.getId(), exception));
            } catch (IOException exception) {
                onEnded(downloader, message.getId(), exception);
            }
        });
        return downloader;
    }

    private void onEnded(AttachmentDownloader downloader, int messageId, Exception exception) {
        if (exception != null) {
            Globals.NOTIFICATION_MANAGER.error(exception);
        }
        Platform.runLater(() -> {
            downloaders.remove(messageId);
            downloader.ended();
        });
    }
}
