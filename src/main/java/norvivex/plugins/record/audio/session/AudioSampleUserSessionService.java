package norvivex.plugins.record.audio.session;

import java.util.List;

/**
 * Plain pass-through to the repository, like AudioSampleService.
 */
public class AudioSampleUserSessionService {
    private final AudioSampleUserSessionRepository repository;

    public AudioSampleUserSessionService(AudioSampleUserSessionRepository repository) {
        this.repository = repository;
    }

    public void create(AudioSampleUserSession audioSampleUserSession) {
        repository.create(audioSampleUserSession);
    }

    public List<AudioSampleUserSession> getByAudioSampleInfoId(Long audioSampleInfoId) {
        return repository.getByAudioSampleInfoId(audioSampleInfoId);
    }
}
