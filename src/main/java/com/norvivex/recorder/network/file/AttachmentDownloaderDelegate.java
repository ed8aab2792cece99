package com.norvivex.recorder.network.file;

/**
 * Told on the FX thread when a message's attachment download starts and ends.
 */
public interface AttachmentDownloaderDelegate {
    void onDownloadStarted(int messageId);

    void onDownloadEnded(int messageId);
}
