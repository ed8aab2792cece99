/*
 * Forwards each create and lookup call unchanged to the LocalAudioSampleRepository given at
 * construction, adding no checks or caching of its own.
 */
package norvivex.plugins.record.audio.sample;

public class AudioSampleService {
    private final LocalAudioSampleRepository repository;

    public AudioSampleService(LocalAudioSampleRepository repository) {
        this.repository = repository;
    }

    public void create(AudioSample audioSample) {
        repository.create(audioSample);
    }

    /**
     * Writes to the given file instead of deriving the default path from the sample's name.
     */
    public void create(AudioSample audioSample, String path) {
        repository.create(audioSample, path);
    }

    public AudioSample getByName(final String name) {
        return repository.getByName(name);
    }

    public AudioSample getByPath(final String path) {
        return repository.getByPath(path);
    }
}
