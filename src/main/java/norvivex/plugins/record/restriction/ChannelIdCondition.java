package norvivex.plugins.record.restriction;

import java.util.Objects;

import norvivex.dc.common.restriction.condition.Condition;
import norvivex.dc.common.restriction.operation.Operation;
import norvivex.plugins.record.audio.info.AudioSampleInfo;

/**
 * Accepts samples heard in the given channel.
 */
public class ChannelIdCondition implements Condition<AudioSampleInfo> {
    public static final String CODE = "toChannelId";

    private static final Operation OPERATION = (checked, value) -> checked == value;

    private final Integer value;

    public ChannelIdCondition(Integer value) {
        this.value = value;
    }

    @Override
    public boolean isValid(AudioSampleInfo audioSampleInfo) {
        return value != null && Objects.equals(value, audioSampleInfo.getToChannelId());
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
