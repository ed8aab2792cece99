package norvivex.validation;

public class PortNumberValidator extends NumberValidator {
    @Override
    public boolean isValid(String value) {
        int port = super.isValid(value) ? Integer.parseInt(value) : 0;
        return port > 0 && port <= 0xFFFF;
    }
}
