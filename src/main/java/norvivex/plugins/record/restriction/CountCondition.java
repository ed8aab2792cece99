/*
 * Carries a count limit paired with a less-or-equal operation. isValid accepts every
 * AudioSampleInfo, so the limit reaches callers only through getStringValue and getOperation.
 */
package norvivex.plugins.record.restriction;

import norvivex.dc.common.restriction.condition.Condition;
import norvivex.dc.common.restriction.operation.LessThanOrEqualOperation;
import norvivex.dc.common.restriction.operation.Operation;
import norvivex.plugins.record.audio.info.AudioSampleInfo;

public class CountCondition implements Condition<AudioSampleInfo> {
    public static final String CODE = "count";

    private static final Operation OPERATION = new LessThanOrEqualOperation();

    private final Integer value;

    public CountCondition(Integer value) {
        this.value = value;
    }

    @Override
    public boolean isValid(AudioSampleInfo audioSampleInfo) {
        return true;
    }

    @Override
    public String getCode() {
        return CODE;
    }

    @Override
    public String getStringValue() {
        // A null value is reported as the text "null".
        return String.valueOf(value);
    }

    @Override
    public Operation getOperation() {
        return OPERATION;
    }
}
