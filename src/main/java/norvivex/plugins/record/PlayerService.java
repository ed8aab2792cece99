/*
 * Keeps recently played recordings in memory and controls their playback through the application's
 * audio engine. play() loads a sample by name if it is not cached, pauses whichever sample is
 * playing, and points the sample's change callback at the listener registered under that name. At
 * most 20 samples are kept, with the oldest removed first, and evicted samples are stopped before
 * removal. stop() on the service stops every cached sample and drops all samples and listeners.
 */
package norvivex.plugins.record;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import norvivex.Globals;
import norvivex.plugins.record.audio.sample.AudioSample;
import norvivex.plugins.record.audio.sample.AudioSampleService;
import norvivex.plugins.record.audio.sample.AudioSampleState;
import norvivex.service.LifecycleService;

public class PlayerService implements LifecycleService {
    private final AudioSampleService audioSampleService;
    private final List<AudioSample> audioSamples = new CopyOnWriteArrayList<>();
    /**
     * One listener per sample name; adding another under the same name replaces it.
     */
    private final Map<String, Consumer<AudioSample>> listeners = new ConcurrentHashMap<>();

    public PlayerService(AudioSampleService audioSampleService) {
        this.audioSampleService = audioSampleService;
    }

    @Override
    public void init() {

    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {
        audioSamples.forEach(audioSample -> stop(audioSample.getName()));
        audioSamples.clear();
        listeners.clear();
    }

    @Override
    public void reset() {

    }

    public void addListener(String name,
                            Consumer<AudioSample> consumer) {
        listeners.put(name, consumer);
        AudioSample audioSample = getAudioSample(name);
        // The listener is called at once with the cached sample, which is null if that name has
        // not been played yet.
        consumer.accept(audioSample);
    }

    public void removeListener(String name) {
        listeners.remove(name);
    }

    public void play(String name) {
        AudioSample audioSample = getAudioSample(name);
        // Uncached samples are loaded from the sample service, and an unknown name is ignored.
        audioSample = audioSample != null ? audioSample : audioSampleService.getByName(name);
        if (audioSample == null) {
            return;
        }
        if (!audioSamples.contains(audioSample)) {
            audioSamples.add(audioSample);
        }
        // If the requested sample is already the one playing, it is paused here and then set back
        // to Playing below.
        AudioSample playingAudioSample = getPlayingAudioSample();
        if (playingAudioSample != null) {
            pause(playingAudioSample.getName());
        }
        // Change notifications go to whatever listener is registered under this name at the moment
        // they fire.
        audioSample.setOnChange(() -> onAudioSampleChanged(name));
        audioSample.setState(AudioSampleState.Playing);
        Globals.SERVICE.getAudioEngine().playSample(audioSample);
        truncateAudioSamples();
    }

    public void pause(String name) {
        AudioSample audioSample = getAudioSample(name);
        if (audioSample == null) {
            return;
        }
        // Only a playing sample is paused, and the paused sample is then passed to the engine's
        // playSample again.
        if (audioSample.getState() == AudioSampleState.Playing) {
            audioSample.setState(AudioSampleState.Paused);
            Globals.SERVICE.getAudioEngine().playSample(audioSample);
        }
    }

    public void stop(String name) {
        AudioSample audioSample = getAudioSample(name);
        if (audioSample == null) {
            return;
        }
        AudioSample playingAudioSample = getPlayingAudioSample();
        // The engine is told to play nothing only if this sample is the one currently playing.
        if (audioSample.equals(playingAudioSample)) {
            Globals.SERVICE.getAudioEngine().playSample(null);
        }
        // Rewinds to the start, returns the sample to the Downloaded state that saved recordings
        // get, and clears its change callback.
        audioSample.setPlayPositon(0);
        audioSample.setState(AudioSampleState.Downloaded);
        audioSample.setOnChange(null);
    }

    private void onAudioSampleChanged(String name) {
        Consumer<AudioSample> consumer = listeners.get(name);
        AudioSample audioSample = getAudioSample(name);
        if (consumer != null
                && audioSample != null) {
            consumer.accept(audioSample);
        }
    }

    private void truncateAudioSamples() {
        int maxCount = 20;
        // Evicts from the front, where the oldest additions sit. With 23 cached samples, the first
        // 3 are stopped and removed.
        int countToRemove = audioSamples.size() - maxCount;
        if (countToRemove > 0) {
            // Copied, so the removal below does not act on a live view of the list.
            List<AudioSample> elementsToRemove = new ArrayList<>(audioSamples.subList(0, countToRemove));
            elementsToRemove.forEach(audioSample -> stop(audioSample.getName()));
            audioSamples.removeAll(elementsToRemove);
        }
    }

    private AudioSample getAudioSample(String name) {
        return audioSamples.stream()
                .filter(sample -> sample.getName().equals(name))
                .findFirst()
                .orElse(null);
    }

    private AudioSample getPlayingAudioSample() {
        // Returns the first sample in the Playing state, or null if none is playing.
        return audioSamples.stream()
                .filter(sample -> sample.getState() == AudioSampleState.Playing)
                .findFirst()
                .orElse(null);
    }
}
