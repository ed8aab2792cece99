/*
 * Accepts a key name only when JavaFX recognizes it and it isn't CONTROL.
 */
package norvivex.validation;

import javafx.scene.input.KeyCode;

public class ShortcutKeyCodeNameValidator implements Validator
{
    @Override
    public boolean isValid(String value)
    {
        // Unrecognized names make getKeyCode return null, so they fail.
        return KeyCode.getKeyCode(value) != null && KeyCode.getKeyCode(value) != KeyCode.CONTROL;
    }
}
