package norvivex.service;

import norvivex.settings.Settings;

/**
 * Stored window state, one per window id (the setting's argument). The value is FrameState's
 * text form: maximized;screen x;y;width;height;window x;y;width;height.
 */
public class WindowSettings extends Settings {

    public static int STATE = 0;

    public WindowSettings() {
        registerSetting(STATE, "state", "false;0;0;0;0;0;0;0;0", null);
    }
}
