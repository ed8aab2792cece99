/*
 * Contract for the client's voice engine: a thread started with start() and wound down with
 * prepareToStop() and stop(), voice capture switched on or off per target, incoming frames pushed
 * into buffers keyed by id, and playback of recorded samples. Listeners added here hear about
 * recording changes and about voice traffic.
 */
package norvivex.audio;

import java.util.List;

import norvivex.plugins.record.audio.sample.AudioSample;
import norvivex.service.NorvivexConnection;

public interface AudioEngine {

    Thread start();

    void prepareToStop();

    void stop();

    void startRecordingManaged(boolean rec, int target);

    void startRecording(boolean rec, int target);

    void addFrameToBuffer(int id, byte[] data, int seq);

    void removeBuffer(int id);

    void setConnection(NorvivexConnection conn);

    void setSessionId(int sessionId);

    void setSessionId(long sessionId);

    void playSampleInLoop(String audioFilePath, boolean play);

    void playSample(AudioSample audio);

    void addListener(AudioRecordingListener listener);

    void removeListener(AudioRecordingListener listener);

    void addAudioListener(AudioListener audioListener);

    void removeAudioListener(AudioListener audioListener);

    List<AudioListener> getAudioListeners();
}
