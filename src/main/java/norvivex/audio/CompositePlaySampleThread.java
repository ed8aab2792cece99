/*
 * Plays a recorded sample by running one PlaySampleThread for each sender found in it, all sharing
 * the same sample and engine. The constructor reads the session id behind each packet's flags byte
 * and keeps the first thread made for each id; start and stopPlaying then act on every thread.
 */
package norvivex.audio;

import java.util.HashMap;
import java.util.Map;

import norvivex.plugins.record.audio.sample.AudioSample;
import norvivex.service.PacketDataStream;

public class CompositePlaySampleThread implements ICompositePlaySampleThread {

    private final Map<Integer, PlaySampleThread> playSampleThreads = new HashMap<>();

    public CompositePlaySampleThread(AudioSample audio, AudioEngine audioEngine) {
        for (byte[] packet : audio.getAudio()) {
            PacketDataStream packetDataStream = new PacketDataStream(packet);
            packetDataStream.skip(1); // flags
            int sessionId = (int) packetDataStream.readLong();
            if (!playSampleThreads.containsKey(sessionId)) {
                PlaySampleThread playSampleThread = new PlaySampleThread(audio, audioEngine, sessionId);
                playSampleThreads.put(sessionId, playSampleThread);
            }
        }
    }

    @Override
    public void start() {
        for (PlaySampleThread playSampleThread : playSampleThreads.values()) {
            playSampleThread.start();
        }
    }

    @Override
    public void stopPlaying() throws InterruptedException {
        for (PlaySampleThread playSampleThread : playSampleThreads.values()) {
            // The interrupt cuts any pacing sleep short, so the join inside stopPlaying does not
            // have to wait it out.
            playSampleThread.interrupt();
            playSampleThread.stopPlaying();
        }
    }
}
