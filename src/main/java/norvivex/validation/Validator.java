package norvivex.validation;

/**
 * Checks a setting value given as text.
 */
public interface Validator {
    boolean isValid(String value);
}
