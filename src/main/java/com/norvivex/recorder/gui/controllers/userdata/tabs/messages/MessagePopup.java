/*
 * Shows one message in an auto-hiding popup: its text, or for an attachment its file name with a
 * "deleted" or "downloading" marker, inside a scroll pane with a copy button. For an attachment
 * that is not deleted it adds a download button that opens a save dialog and passes the chosen
 * file to Globals.DOWNLOAD_ATTACHMENT_MANAGER. The popup registers as delegate of the message's
 * AttachmentDownloader, looked up by message id. It hides the download button while a download
 * runs and restores it, with refreshed text, when the download ends.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.messages;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Message;
import com.norvivex.recorder.network.file.AttachmentDownloader;
import com.norvivex.recorder.network.file.AttachmentDownloaderDelegate;

import java.io.File;

import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Popup;
import javafx.stage.Window;

public class MessagePopup extends Popup implements AttachmentDownloaderDelegate {
    private final Window window;
    private final Message message;
    private Text textLabel;
    private Button downloadButton;

    public MessagePopup(Window window, Message message) {
        this.window = window;
        this.message = message;

        init();
    }

    private void init() {
        setAutoHide(true);

        textLabel = new Text(buildText());
        // Wrapping to the popup width keeps lines inside the pane, which is why the root pane
        // never shows a horizontal scrollbar.
        textLabel.wrappingWidthProperty().bind(widthProperty());

        ScrollPane rootPane = buildRootPane();
        rootPane.setContent(textLabel);
        rootPane.setFocusTraversable(false);

        // The copied text is captured once here, so later label updates such as the downloading
        // marker do not change what the button copies.
        Button copyToClipBoardButton = buildCopyToClipBoardButton(textLabel.getText());
        HBox buttonsHBox = new HBox(copyToClipBoardButton);
        buttonsHBox.setId("buttonsHBox");

        if (message.getFileName() != null && !message.isFileDeleted()) {
            downloadButton = buildDownloadButton();
            buttonsHBox.getChildren().add(downloadButton);

            // A non-null downloader is treated as a download already in progress for this message,
            // so the popup listens to it and keeps the button hidden until onDownloadEnded.
            AttachmentDownloader attachmentDownloader = Globals.DOWNLOAD_ATTACHMENT_MANAGER.getAttachementDownloader(message.getId());
            if (attachmentDownloader != null) {
                attachmentDownloader.addDelegate(this);
                downloadButton.setVisible(false);
            }
        }

        VBox messageVBox = new VBox(rootPane, buttonsHBox);
        messageVBox.setId("messageVBox");
        messageVBox.getStylesheets().add("/style/messageVBox.css");

        VBox.setVgrow(messageVBox, Priority.ALWAYS);

        getContent().add(messageVBox);
    }

    protected String buildText() {
        String text;

        // Precedence is an active download first, then a file name with " (deleted)" appended when
        // flagged, then the plain message text. For example a deleted file "a.pdf" gives the
        // localized filename label, ": a.pdf" and the localized deleted label in parentheses.
        if(Globals.DOWNLOAD_ATTACHMENT_MANAGER.getAttachementDownloader(message.getId()) != null) {
            AttachmentDownloader attachmentDownloader = Globals.DOWNLOAD_ATTACHMENT_MANAGER.getAttachementDownloader(message.getId());
            String downloadingString = attachmentDownloader!=null?String.format(" (%s)", Globals.STRINGS_BUNDLE.getString("downloading")):"";
            text = String.format("%s: %s%s", Globals.STRINGS_BUNDLE.getString("filename"), message.getFileName(), downloadingString);
        } else if(message.getFileName() != null) {
            String deletedString = message.isFileDeleted()?String.format(" (%s)", Globals.STRINGS_BUNDLE.getString("deleted")):"";
            text = String.format("%s: %s%s", Globals.STRINGS_BUNDLE.getString("filename"), message.getFileName(), deletedString);
        } else {
            text = message.getText();
        }

        return text;
    }

    private ScrollPane buildRootPane() {
        final ScrollPane rootPane = new ScrollPane();
        rootPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        rootPane.getStyleClass().add("message_popup");
        rootPane.getStylesheets().add(getClass().getResource("/style/popup.css").toExternalForm());

        return rootPane;
    }

    private Button buildCopyToClipBoardButton(String copyText) {
        SVGPath copySVGIcon = new SVGPath();
        copySVGIcon.setContent("M16 1H4c-1.1 0-2 .9-2 2v14h2V3h12V1zm3 4H8c-1.1 0-2 .9-2 2v14c0 1.1.9 2 2 2h11c1.1 0 2-.9 2-2V7c0-1.1-.9-2-2-2zm0 16H8V7h11v14z");
        copySVGIcon.setFill(Color.WHITE);

        Button copyToClipBoardButton = new Button();
        copyToClipBoardButton.setGraphic(copySVGIcon);
        copyToClipBoardButton.setId("messageActionButton");
        copyToClipBoardButton.setOnMouseClicked(event -> {
            final Clipboard clipboard = Clipboard.getSystemClipboard();
            final ClipboardContent content = new ClipboardContent();
            content.putString(copyText);
            clipboard.setContent(content);
        });

        return copyToClipBoardButton;
    }

    private Button buildDownloadButton() {
        SVGPath downloadSVGIcon = new SVGPath();
        downloadSVGIcon.setContent("M5 4v2h14V4H5zm0 10h4v6h6v-6h4l-7-7-7 7z");
        downloadSVGIcon.setFill(Color.WHITE);

        Button downloadButton = new Button();
        downloadButton.setGraphic(downloadSVGIcon);
        downloadButton.setId("messageActionButton");
        downloadButton.setOnMouseClicked(event -> downloadAttachment());

        return downloadButton;
    }

    private void downloadAttachment() {
        File userHomeDir = new File(System.getProperty("user.home"));
        String fileName = message.getFileName();

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save file");
        fileChooser.setInitialDirectory(userHomeDir);
        fileChooser.setInitialFileName(fileName);

        // The extension is the text after the last dot, so "report.tar.gz" gives a filter named
        // "gz" matching "*.gz"; a name without a dot gets no filter.
        int i = fileName.lastIndexOf('.');
        if(i >= 0) {
            String extension = fileName.substring(i+1);
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter(extension, "*." + extension));
        }

        // showSaveDialog blocks until the user confirms or cancels and returns null on cancel, in
        // which case nothing is downloaded.
        File file = fileChooser.showSaveDialog(window);

        if(file != null) {

            AttachmentDownloader attachmentDownloader = Globals.DOWNLOAD_ATTACHMENT_MANAGER.download(file, message);
            // Listening to the new downloader lets onDownloadStarted and onDownloadEnded hide and
            // restore the button; rebuilding the text then shows the downloading marker if the
            // manager now reports this downloader.
            attachmentDownloader.addDelegate(this);
            textLabel.setText(buildText());

        }
    }

    @Override
    public void onDownloadStarted(int messageId) {
        if(message.getId() != messageId) {
            return;
        }

        downloadButton.setVisible(false);
    }

    @Override
    public void onDownloadEnded(int messageId) {
        if(message.getId() != messageId) {
            return;
        }

        // This is the same condition under which init created downloadButton, so the button is
        // only touched when it exists; the text is rebuilt to update the download marker.
        if(message.getFileName() != null && !message.isFileDeleted()) {
            textLabel.setText(buildText());
            downloadButton.setVisible(true);
        }
    }
}
