package norvivex.plugins.record.restriction;

import norvivex.dc.common.restriction.condition.Condition;
import norvivex.dc.common.restriction.operation.Operation;
import norvivex.plugins.record.audio.info.AudioSampleInfo;

/**
 * Accepts samples in which the user took part: as sender, receiver or one of the speakers.
 */
public class ParticipantUserIdCondition implements Condition<AudioSampleInfo> {
    public static final String CODE = "participantUserId";

    private static final Operation OPERATION = (checked, value) -> checked == value;

    private final Integer value;

    public ParticipantUserIdCondition(Integer value) {
        this.value = value;
    }

    @Override
    public boolean isValid(AudioSampleInfo audioSampleInfo) {
        return value != null && (value.equals(audioSampleInfo.getFromUserId())
                || value.equals(audioSampleInfo.getToUserId())
                || audioSampleInfo.getAudioSampleUserSessions().stream().anyMatch(session -> session.getUserId() == value));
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
