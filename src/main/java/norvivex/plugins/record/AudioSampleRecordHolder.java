/*
 * Pairs an audio sample being recorded with the info that describes it, and lets a caller check
 * whether new info belongs to the same recording.
 */
package norvivex.plugins.record;

import java.util.Objects;

import norvivex.plugins.record.audio.info.AudioSampleInfo;
import norvivex.plugins.record.audio.sample.AudioSample;

public class AudioSampleRecordHolder {
    private final AudioSample audioSample;
    private final AudioSampleInfo audioSampleInfo;

    public AudioSampleRecordHolder(AudioSample audioSample,
                                   AudioSampleInfo audioSampleInfo) {
        this.audioSample = audioSample;
        this.audioSampleInfo = audioSampleInfo;
    }

    public AudioSample getAudioSample() {
        return audioSample;
    }

    public AudioSampleInfo getAudioSampleInfo() {
        return audioSampleInfo;
    }

    /**
     * Matches on sender, target user, target channel and type only, so other fields such as
     * timestamps are ignored. Objects.equals counts two null values as equal. The argument must
     * not be null.
     */
    public boolean isDirectionAndTypeSame(AudioSampleInfo audioSampleInfo) {
        boolean userIdSame = Objects.equals(this.audioSampleInfo.getFromUserId(), audioSampleInfo.getFromUserId());
        boolean toUserIdSame = Objects.equals(this.audioSampleInfo.getToUserId(), audioSampleInfo.getToUserId());
        boolean toChannelIdSame = Objects.equals(this.audioSampleInfo.getToChannelId(), audioSampleInfo.getToChannelId());
        boolean typeSame = Objects.equals(this.audioSampleInfo.getType(), audioSampleInfo.getType());
        return userIdSame && toUserIdSame && toChannelIdSame && typeSame;
    }
}
