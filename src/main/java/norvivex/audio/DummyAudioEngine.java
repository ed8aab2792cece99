package norvivex.audio;

import com.norvivex.recorder.kenwood_server.PlayRecordThread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import norvivex.plugins.record.audio.sample.AudioSample;
import norvivex.plugins.record.audio.sample.AudioSampleState;
import norvivex.service.NorvivexConnection;

/**
 * No-op engine used on unsupported platforms or when the native engine cannot be created. Every
 * call is accepted and ignored, except that the audio listeners are kept for the received voice
 * and a sample is played by the same threads the native engine runs, so its timing and state go
 * on with no sound.
 */
public class DummyAudioEngine implements AudioEngine {

    private ICompositePlaySampleThread mPlay;

    private final List<AudioListener> audioListeners = new CopyOnWriteArrayList<>();

    @Override
    public Thread start() {
        // This thread is never started, so joining it returns at once.
        Thread thread = new Thread();
        thread.setDaemon(true);
        return thread;
    }

    @Override
    public void prepareToStop() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void startRecording(boolean rec, int target) {
    }

    @Override
    public void addFrameToBuffer(int id, byte[] data, int seq) {
    }

    @Override
    public void setConnection(NorvivexConnection conn) {
    }

    @Override
    public void setSessionId(int session) {
    }

    @Override
    public void setSessionId(long session) {
    }

    @Override
    public void removeBuffer(int id) {
    }

    @Override
    public void playSampleInLoop(String audioFilePath, boolean play) {
    }

    @Override
    public void playSample(AudioSample audio) {
        if (mPlay != null) {
            try {
                mPlay.stopPlaying();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mPlay = null;
        }
        if (audio != null && audio.getAudio() != null && audio.getState() == AudioSampleState.Playing) {
            mPlay = audio.isKenwoodRecord() ? new PlayRecordThread(audio, this) : new CompositePlaySampleThread(audio, this);
            mPlay.start();
        }
    }

    @Override
    public void startRecordingManaged(boolean rec, int target) {
    }

    @Override
    public void addListener(AudioRecordingListener listener) {        
    }

    @Override
    public void removeListener(AudioRecordingListener listener) {        
    }

    @Override
    public void addAudioListener(AudioListener audioListener) {
        audioListeners.add(audioListener);
    }

    @Override
    public void removeAudioListener(AudioListener audioListener) {
        audioListeners.remove(audioListener);
    }

    @Override
    public List<AudioListener> getAudioListeners() {
        return audioListeners;
    }
}
