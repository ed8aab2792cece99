package norvivex.validation;

/**
 * Accepts whole numbers in the int range.
 */
public class NumberValidator implements Validator {
    @Override
    public boolean isValid(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public int getInt(String value, int defaultValue) {
        return isValid(value) ? Integer.parseInt(value) : defaultValue;
    }
}
