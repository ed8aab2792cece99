package norvivex.dc.common.restriction;

import java.util.List;

import norvivex.dc.common.restriction.condition.Condition;

/**
 * A filter over objects of type T made of conditions.
 */
public interface Restriction<T> {
    List<Condition<T>> getConditions();

    boolean isValid(T object);
}
