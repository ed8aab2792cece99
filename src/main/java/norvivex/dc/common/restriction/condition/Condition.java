package norvivex.dc.common.restriction.condition;

import norvivex.dc.common.restriction.operation.Operation;

/**
 * One test of a restriction: a code naming the checked field, a value and an operation.
 */
public interface Condition<T> {
    boolean isValid(T object);

    String getCode();

    String getStringValue();

    Operation getOperation();
}
