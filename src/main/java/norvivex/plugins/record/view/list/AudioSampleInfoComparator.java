/*
 * Orders audio sample infos by start timestamp, oldest first; when either side is null the pair is
 * reported as equal instead of throwing.
 */
package norvivex.plugins.record.view.list;

import java.util.Comparator;

import norvivex.plugins.record.audio.info.AudioSampleInfo;

public class AudioSampleInfoComparator implements Comparator<AudioSampleInfo> {
    @Override
    public int compare(AudioSampleInfo audioSampleInfo1, AudioSampleInfo audioSampleInfo2) {
        if (audioSampleInfo1 != null && audioSampleInfo2 !=null) {
            return Long.compare(audioSampleInfo1.getStartTimestamp(), audioSampleInfo2.getStartTimestamp());
        } else {
            return 0;
        }
    }
}
