/*
 * Turns notification requests into error and warning dialogs built by NotificationDialogFactory.
 * Every dialog is posted through Platform.runLater, so callers on any thread can report problems,
 * and each call returns before its dialog appears. The shorter overloads fill the missing detail
 * or exception with null and delegate to the fuller ones. Plain error and warning dialogs get a
 * localized title from the JournalGlobals bundle.
 */
package com.norvivex.recorder.journal;

import com.norvivex.recorder.journal.dialogs.NotificationDialogFactory;

import javafx.application.Platform;

public class StandardUserNotificationManger implements UserNotificationManager {

    /**
     * One factory per manager, used for every dialog this instance shows.
     */
    private NotificationDialogFactory dialogFactory = new
            NotificationDialogFactory();

    @Override
    public void error(String shortDescription, String detailedDescription) {
        Platform.runLater(() -> dialogFactory.showErrorDialog(
                JournalGlobals.RESOURCE_BUNDLE.getString("error"),
                shortDescription, detailedDescription));
    }

    @Override
    public void error(String shortDescription) {
        // The cast picks the String overload over the Throwable one, since a bare null would match
        // both error(String, String) and error(String, Throwable).
        error(shortDescription, (String) null);
    }

    @Override
    public void warning(String shortDescription, String detailedDescription) {
        Platform.runLater(() -> dialogFactory.showWarningDialog(
                JournalGlobals.RESOURCE_BUNDLE.getString("warning"),
                shortDescription, detailedDescription));
    }

    @Override
    public void warning(String shortDescription) {
        // Same cast as in error(String), to pick the String overload over the Throwable one.
        warning(shortDescription, (String) null);
    }

    @Override
    public void warning(String shortDescription, String detailedDescription,
    Throwable exception) {
        Platform.runLater(() -> dialogFactory.showWarningExceptionDialog(
                JournalGlobals.RESOURCE_BUNDLE.getString("warning"),
                shortDescription, detailedDescription, exception));
    }

    @Override
    public void warning(String shortDescription, Throwable exception) {
        warning(shortDescription, null, exception);
    }

    @Override
    public void error(String shortDescription, Throwable exception) {
        error(shortDescription, null, exception);
    }

    @Override
    public void error(Throwable exception) {
        // With no description given, the localized "error" text becomes the short description and
        // "unexpected_error" becomes the detail.
        error(JournalGlobals.RESOURCE_BUNDLE.getString("error"),
                JournalGlobals.RESOURCE_BUNDLE.getString("unexpected_error"),
                exception);
    }

    @Override
    public void error(String shortDescription, String detailedDescription,
    Throwable exception) {
        // Unlike the plain error dialog, no title string is looked up here; only the two
        // descriptions and the exception go to the factory.
        Platform.runLater(() -> dialogFactory
                                    .showErrorExceptionDialog(shortDescription,
                                    detailedDescription, exception));
    }
}
