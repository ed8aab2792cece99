package norvivex.dc.common.restriction;

import java.util.List;

import norvivex.dc.common.restriction.condition.Condition;

public class DefaultRestriction<T> implements Restriction<T> {
    private final List<Condition<T>> conditions;
    private final LogicType logicType;

    public DefaultRestriction(List<Condition<T>> conditions, LogicType logicType) {
        this.conditions = conditions;
        this.logicType = logicType;
    }

    @Override
    public List<Condition<T>> getConditions() {
        return conditions;
    }

    /**
     * AND needs every condition to hold, OR at least one; no conditions accept everything.
     */
    @Override
    public boolean isValid(T object) {
        if (logicType == LogicType.OR && !conditions.isEmpty()) {
            return conditions.stream().anyMatch(condition -> condition.isValid(object));
        }
        return conditions.stream().allMatch(condition -> condition.isValid(object));
    }
}
