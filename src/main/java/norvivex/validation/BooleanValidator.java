package norvivex.validation;

/**
 * Accepts "true"/"false" and "1"/"0".
 */
public class BooleanValidator implements Validator {
    @Override
    public boolean isValid(String value) {
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) || "1".equals(value) || "0".equals(value);
    }

    public boolean getBoolean(String value) {
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
