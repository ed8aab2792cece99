package norvivex.service;

import javafx.scene.input.KeyCode;

import norvivex.settings.Settings;
import norvivex.validation.ShortcutKeyCodeNameValidator;

/**
 * settings store for {@link KeyCode}s for different shortcut operations
 */
public class ShortcutSettings extends Settings {

    public static int PTT = 0;

    public ShortcutSettings() {

        // Defaults push-to-talk to the Escape key, stored by key name.
        registerSetting(PTT, "ptt", KeyCode.ESCAPE.getName(), new ShortcutKeyCodeNameValidator());

    }

}
