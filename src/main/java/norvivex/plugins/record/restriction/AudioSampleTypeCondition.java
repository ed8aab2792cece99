package norvivex.plugins.record.restriction;

import norvivex.dc.common.restriction.condition.Condition;
import norvivex.dc.common.restriction.operation.Operation;
import norvivex.plugins.record.audio.info.AudioSampleInfo;
import norvivex.plugins.record.audio.info.AudioSampleType;

/**
 * Accepts samples of the given type.
 */
public class AudioSampleTypeCondition implements Condition<AudioSampleInfo> {
    public static final String CODE = "type";

    private static final Operation OPERATION = (checked, value) -> checked == value;

    private final AudioSampleType value;

    public AudioSampleTypeCondition(AudioSampleType value) {
        this.value = value;
    }

    @Override
    public boolean isValid(AudioSampleInfo audioSampleInfo) {
        return value != null && value == audioSampleInfo.getType();
    }

    @Override
    public String getCode() {
        return CODE;
    }

    @Override
    public String getStringValue() {
        return String.valueOf(value);
    }

    @Override
    public Operation getOperation() {
        return OPERATION;
    }
}
