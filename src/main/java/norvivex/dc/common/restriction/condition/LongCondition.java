package norvivex.dc.common.restriction.condition;

import norvivex.dc.common.restriction.operation.Operation;

/**
 * Compares a long with the stored value: isValid(x) is operation(x, value).
 */
public class LongCondition implements Condition<Long> {
    private String code;
    private long value;
    private Operation operation;

    public void setCode(String code) {
        this.code = code;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    @Override
    public boolean isValid(Long object) {
        return operation.apply(object, value);
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getStringValue() {
        return String.valueOf(value);
    }

    @Override
    public Operation getOperation() {
        return operation;
    }
}
