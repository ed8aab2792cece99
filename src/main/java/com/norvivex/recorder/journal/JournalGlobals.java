/*
 * Holds one shared lang.JournalStrings resource bundle, loaded for the default locale when the
 * class initializes.
 */
package com.norvivex.recorder.journal;

import java.util.Locale;
import java.util.ResourceBundle;

public class JournalGlobals {
    public static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(
            "lang.JournalStrings", Locale.getDefault());
}
