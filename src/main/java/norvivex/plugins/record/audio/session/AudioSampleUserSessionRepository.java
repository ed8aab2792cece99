package norvivex.plugins.record.audio.session;

import java.util.List;

public class AudioSampleUserSessionRepository {

    public void create(AudioSampleUserSession audioSampleUserSession) {
    }

    /**
     * Returns null, not an empty list.
     */
    public List<AudioSampleUserSession> getByAudioSampleInfoId(Long audioSampleInfoId) {
        return null;
    }
}
