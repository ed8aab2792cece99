/*
 * Stores the recording on/off switch as an application setting under key 0, with the text "1" or
 * "0" and a default of "0".
 */
package norvivex.plugins.record.settings;

import norvivex.settings.Settings;

/**
 * Настройки записи сообщений
 */
public class RecordSettings extends Settings {

    private static final int RECORD_ENABLED_KEY = 0;

    public RecordSettings() {
        registerSetting(RECORD_ENABLED_KEY, "record_enabled", "0", null);
    }

    public boolean isRecordEnabled() {
        // Any stored value other than "1", including null, reads as disabled.
        return "1".equals(getApplicationSetting(RECORD_ENABLED_KEY));
    }

    public void setRecordEnabled(boolean recordEnabled) {
        putApplicationSetting(RECORD_ENABLED_KEY, recordEnabled ? "1" : "0");
    }
}
