package com.norvivex.recorder.journal;

/**
 * Shows errors and warnings to the user. Callable from any thread.
 */
public interface UserNotificationManager {
    void error(String shortDescription, String detailedDescription);

    void error(String shortDescription);

    void error(String shortDescription, Throwable exception);

    void error(Throwable exception);

    void error(String shortDescription, String detailedDescription, Throwable exception);

    void warning(String shortDescription, String detailedDescription);

    void warning(String shortDescription);

    void warning(String shortDescription, String detailedDescription, Throwable exception);

    void warning(String shortDescription, Throwable exception);
}
