package norvivex.validation;

import javafx.scene.input.KeyCode;

import norvivex.dc.core.NorvivexDC;
import norvivex.service.ShortcutSettings;

public class PluginShortcutKeyCodeNameValidator implements Validator
{
    @Override
    public boolean isValid(String value)
    {
        final ShortcutSettings shortcutSettings = NorvivexDC.SETTINGS.getSettings(ShortcutSettings.class);
        // The PTT setting is read afresh on each call, so the collision check always uses the
        // currently stored value.
        final String pttShortcut = shortcutSettings.getApplicationSetting(ShortcutSettings.PTT);
        // A plugin shortcut must be a known key other than CONTROL and must not collide with the PTT shortcut
        return KeyCode.getKeyCode(value) != null && KeyCode.getKeyCode(value) != KeyCode.CONTROL
                && !value.equals(pttShortcut);
    }
}
