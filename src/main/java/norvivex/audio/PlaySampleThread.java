/*
 * Plays the frames of one sender from a recorded sample, while sibling threads do the same for the
 * sample's other senders. Each thread walks the packet list from the sample's shared play
 * position, decrypts type 2 packets, feeds its own sender's frames into the engine and moves the
 * shared position forward; packets from other senders only pace it. At the end the sample's state
 * and position are settled and its change callback runs on the JavaFX thread.
 */
package norvivex.audio;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.Globals;
import norvivex.plugins.encryption.EncryptionPlugin;
import norvivex.plugins.encryption.EncryptionProvider;
import norvivex.plugins.record.audio.sample.AudioSample;
import norvivex.plugins.record.audio.sample.AudioSampleState;
import norvivex.service.PacketDataStream;

public class PlaySampleThread extends Thread {

    private static final Logger LOGGER = LogManager.getLogger(PlaySampleThread.class.getName());
    
    private static final int BATCH_SIZE = 5;
    private static final int MAX_RESERVED_ID = 10000;

    /**
     * Engine buffer id per sender, shared by all threads so a sender always maps to the same
     * buffer.
     */
    private static final Map<Integer, Integer> uniqueIds = new ConcurrentHashMap<>();
    private final AudioSample audio;
    private final AudioEngine audioEngine;
    private final int localId;
    private volatile boolean running = true;
    private int startPlayPosition = 0;

    public PlaySampleThread(AudioSample audio, AudioEngine audioEngine, int localId) {
        this.audioEngine = audioEngine;
        this.audio = audio;
        this.localId = localId;
    }

    @Override
    public void run() {
        
        EncryptionProvider encryptionProvider = Globals.SERVICE.getPluginManager().getPlugin(EncryptionPlugin.class);
        
        final int uniqueId = getUniqueId(localId);
        // The sender's engine buffer is removed before any new frame is added to it.
        audioEngine.removeBuffer(uniqueId);
        // count tracks the 1-based index of the packet in hand: with a play position of 10, ten
        // packets are skipped and the eleventh makes count 11.
        int count = audio.getPlayPositon();
        int skip = audio.getPlayPositon();
        int sessionId, sequenceId, type;
        long lng;
        byte firstByte;
        byte[] encdata;
        PacketDataStream packetDataStream;

        for (byte[] packet : audio.getAudio()) {
            if (skip-- > 0) {
                continue;
            }
            if (!running) {
                break;
            }

            firstByte = packet[0];
            // The top three bits of the flags byte give the type; a flags byte of 0x40 gives type
            // 2, encrypted voice.
            type = (firstByte >> 5) & 0x07;

            packetDataStream = new PacketDataStream(packet);

            if (type == 2) {
                packetDataStream = encryptionProvider.decrypt(packetDataStream, false);
                if (packetDataStream == null) {
                    audio.setState(AudioSampleState.NeedToDecryption);
                }
            }

            // A failed decryption ends playback for this sender and leaves the state at
            // NeedToDecryption.
            if (packetDataStream == null) {
                break;
            }

            count++;
            packetDataStream.skip(1); // flags
            sessionId = (int) packetDataStream.readLong();
            sequenceId = (int) packetDataStream.readLong();

            lng = packetDataStream.readLong();

            if (audio.getSyncConsumer() != null) {
                audio.getSyncConsumer().accept(lng);
            }

            if (localId == sessionId) {
                encdata = new byte[packetDataStream.left()];
                packetDataStream.dataBlock(encdata, encdata.length);
                audioEngine.addFrameToBuffer(uniqueId, encdata, sequenceId);

                synchronized (audio) {
                    // The position only grows, because several sender threads move it and the lock
                    // keeps each check and set together.
                    if (count > audio.getPlayPositon()) {
                        audio.setPlayPositon(count);

                        try {
                            if (audio.getOnChange() != null) {
                                Platform.runLater(audio.getOnChange());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                // Every fifth sequence number pauses 300 ms, so frames are fed in steady batches
                // rather than all at once.
                if (sequenceId % BATCH_SIZE == 0) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ex) {
                        break;
                    }
                }
            } else if (count - audio.getPlayPositon() > BATCH_SIZE) {
                try {
                    Thread.sleep(60 * (count - audio.getPlayPositon()));
                } catch (InterruptedException ex) {
                    break;
                }
            }
        }

        if (audio.getState() == AudioSampleState.Playing) {
            audio.setState(AudioSampleState.Downloaded);
        }
        // Reaching the last packet rewinds the position, so the next play starts from the
        // beginning.
        if (audio.getPlayPositon() == audio.getAudio().size()) {
            audio.setPlayPositon(0);
        }

        try {
            if (audio.getOnChange() != null) {
                Platform.runLater(audio.getOnChange());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void stopPlaying() throws InterruptedException {
        running = false;
        // A thread asleep in a pause sees the cleared flag only after it wakes or is interrupted.
        join();
    }

    private int getUniqueId(int localId) {
        int uniqueId = uniqueIds.getOrDefault(localId, 0);
        if (uniqueId > 0) {
            return uniqueId;
        }
        
        // Ids are mapped to Integer.MAX_VALUE minus the sender id unless that is 10000 or less,
        // when the sender id is used as is: sender 5 gives 2147483642, while sender 2147480000
        // gives 3647 and so keeps 2147480000.
        uniqueId = Integer.MAX_VALUE - localId;
        uniqueId = uniqueId > MAX_RESERVED_ID ? uniqueId : localId;
        uniqueIds.put(localId, uniqueId);
        
        return uniqueId;
    }
}
