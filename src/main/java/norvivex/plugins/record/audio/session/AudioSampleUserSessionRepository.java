/*
 * Keeps sessions in a copy-on-write list, so readers iterate over a snapshot while others add, and
 * returns the sessions linked to a given audio sample info id.
 */
package norvivex.plugins.record.audio.session;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class AudioSampleUserSessionRepository {

    private final List<AudioSampleUserSession> audioSampleUserSessions = new CopyOnWriteArrayList<>();

    public void create(AudioSampleUserSession audioSampleUserSession) {
        audioSampleUserSessions.add(audioSampleUserSession);
    }

    /**
     * Returns a new list, empty when nothing matches; a null id throws, because equals is called
     * on it.
     */
    public List<AudioSampleUserSession> getByAudioSampleInfoId(Long audioSampleInfoId) {
        return audioSampleUserSessions.stream()
                .filter(session -> audioSampleInfoId.equals(session.getAudioSampleInfoId()))
                .collect(Collectors.toList());
    }
}
