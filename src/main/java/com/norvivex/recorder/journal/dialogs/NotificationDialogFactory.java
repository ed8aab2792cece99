package com.norvivex.recorder.journal.dialogs;

import com.norvivex.recorder.journal.JournalGlobals;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;

/**
 * Error and warning dialogs; the exception variants show the stack trace in an expandable area.
 * Must be called on the FX thread.
 */
public class NotificationDialogFactory {

    public void showErrorDialog(String title, String header, String content) {
        createAlert(Alert.AlertType.ERROR, title, header, content).show();
    }

    public void showWarningDialog(String title, String header, String content) {
        createAlert(Alert.AlertType.WARNING, title, header, content).show();
    }

    public void showWarningExceptionDialog(String title, String header, String content, Throwable exception) {
        showWithException(createAlert(Alert.AlertType.WARNING, title, header, content), exception);
    }

    public void showErrorExceptionDialog(String header, String content, Throwable exception) {
        showWithException(createAlert(Alert.AlertType.ERROR, JournalGlobals.RESOURCE_BUNDLE.getString("error"),
                header, content), exception);
    }

    private Alert createAlert(Alert.AlertType type, String title, String header, String content) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        return alert;
    }

    private void showWithException(Alert alert, Throwable exception) {
        if (exception != null) {
            StringWriter stackTrace = new StringWriter();
            exception.printStackTrace(new PrintWriter(stackTrace));
            TextArea textArea = new TextArea(stackTrace.toString());
            textArea.setEditable(false);
            alert.getDialogPane().setExpandableContent(textArea);
        }
        alert.show();
    }
}
