/*
 * Filters AudioSampleInfo by start timestamp. The comparison is handed to a LongCondition that is
 * set up with the given value, the operation and the code "startTimestamp". For display, the
 * stored number is read back from the LongCondition and formatted through TimeUtils.toRfcString
 * rather than shown raw.
 */
package norvivex.plugins.record.restriction;

import norvivex.dc.common.TimeUtils;
import norvivex.dc.common.restriction.condition.Condition;
import norvivex.dc.common.restriction.condition.LongCondition;
import norvivex.dc.common.restriction.operation.Operation;
import norvivex.plugins.record.audio.info.AudioSampleInfo;

public class StartTimestampCondition implements Condition<AudioSampleInfo> {
    public static final String CODE = "startTimestamp";

    private final LongCondition longCondition;

    public StartTimestampCondition(long value, Operation operation) {
        longCondition = new LongCondition();
        longCondition.setCode(CODE);
        longCondition.setValue(value);
        longCondition.setOperation(operation);
    }

    @Override
    public boolean isValid(AudioSampleInfo audioSampleInfo) {
        return longCondition.isValid(audioSampleInfo.getStartTimestamp());
    }

    @Override
    public String getCode() {
        return CODE;
    }

    @Override
    public String getStringValue() {
        // Long.parseLong throws NumberFormatException if the string from LongCondition is not a
        // plain long.
        long value = Long.parseLong(longCondition.getStringValue());
        return TimeUtils.toRfcString(value);
    }

    @Override
    public Operation getOperation() {
        return longCondition.getOperation();
    }
}
