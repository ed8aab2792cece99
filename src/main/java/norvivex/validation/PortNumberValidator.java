package norvivex.validation;

/**
 * Accepts port numbers 1 to 65535.
 */
public class PortNumberValidator implements Validator {
    @Override
    public boolean isValid(String value) {
        int port = new NumberValidator().getInt(value, 0);
        return port > 0 && port <= 0xFFFF;
    }
}
