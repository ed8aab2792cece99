package com.norvivex.recorder.network.file;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One running attachment download; its delegates hear when it starts and ends.
 */
public class AttachmentDownloader {
    private final int messageId;
    private final List<AttachmentDownloaderDelegate> delegates = new CopyOnWriteArrayList<>();

    AttachmentDownloader(int messageId) {
        this.messageId = messageId;
    }

    public void addDelegate(AttachmentDownloaderDelegate delegate) {
        delegates.add(delegate);
    }

    void started() {
        delegates.forEach(delegate -> delegate.onDownloadStarted(messageId));
    }

    void ended() {
        delegates.forEach(delegate -> delegate.onDownloadEnded(messageId));
    }
}
