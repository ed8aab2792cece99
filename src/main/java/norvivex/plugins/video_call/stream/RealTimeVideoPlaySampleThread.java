/*
 * Plays a recorded audio sample with one PlaySampleThread for each destination id found in it. The
 * constructor scans every packet once to collect the ids. start and stopPlaying then act on all of
 * those threads together.
 */
package norvivex.plugins.video_call.stream;

import java.util.HashMap;
import java.util.Map;

import norvivex.audio.ICompositePlaySampleThread;
import norvivex.audio.NativeWindowsAudioEngine;
import norvivex.audio.PlaySampleThread;
import norvivex.plugins.record.audio.sample.AudioSample;
import norvivex.service.PacketDataStream;

public class RealTimeVideoPlaySampleThread implements ICompositePlaySampleThread {

    private final Map<Integer, PlaySampleThread> playSampleThreads;

    public RealTimeVideoPlaySampleThread(AudioSample audio, NativeWindowsAudioEngine audioEngine) {
        playSampleThreads = new HashMap<>();

        for (byte[] packet : audio.getAudio()) {
            PacketDataStream packetDataStream = new PacketDataStream(packet);
            // Skips a one-byte header; the long that follows is the destination id, narrowed to an
            // int.
            packetDataStream.skip(1);
            int destId = (int) packetDataStream.readLong();
            // A repeated id reuses the first thread. Each thread receives the whole sample along
            // with its own id.
            if(!playSampleThreads.containsKey(destId)) {
                PlaySampleThread playSampleThread = new PlaySampleThread(audio, audioEngine, destId);
                playSampleThreads.put(destId, playSampleThread);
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
        // Threads stop one after another in map order, which a HashMap leaves unspecified.
        for (PlaySampleThread playSampleThread : playSampleThreads.values()) {
            playSampleThread.interrupt();
            playSampleThread.stopPlaying();
        }
    }
}
