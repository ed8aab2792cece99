/*
 * Voice engine backed by native libraries that a static block loads for Windows or Mac; capture
 * and playback run in native run() on a daemon thread from start(). Java holds the session id, a
 * rising sequence id and the current target, and sendMessage wraps each encoded frame into a UDP
 * voice packet with them, encrypting it when the encryption plugin says so. Recorded samples play
 * through one playback object held in mPlay, and a new one replaces any that is running.
 */
package norvivex.audio;

import com.norvivex.recorder.data.Call;
import com.norvivex.recorder.kenwood_server.PlayRecordThread;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.Globals;
import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.common.OsUtils;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.encryption.EncryptionPlugin;
import norvivex.plugins.encryption.EncryptionProvider;
import norvivex.plugins.record.audio.sample.AudioSample;
import norvivex.plugins.record.audio.sample.AudioSampleState;
import norvivex.service.PacketDataStream;
import norvivex.service.NorvivexConnection;

public class NativeWindowsAudioEngine implements Runnable, AudioEngine {
    
    private static final Logger LOGGER = LogManager.getLogger(NativeWindowsAudioEngine.class.getName());
    
    /**
     * Session id written into every outgoing packet; it stays -1 until setSessionId(long) is
     * called.
     */
    private long sessionId = -1;
    /**
     * Last sequence id sent; startRecordingManaged(true) sets it to 0, so the first frame of a
     * take goes out as 1.
     */
    private long sequenceId = -1;
    private boolean started;
    private NorvivexConnection mConnection;
    private ICompositePlaySampleThread mPlay;
    private Map<Object, AudioRecordingListener> mListeners = new ConcurrentHashMap<>();
    /**
     * Low bits of the flags byte of every outgoing packet, set by startRecordingManaged.
     */
    private int target;
    private final List<AudioListener> audioListeners = new CopyOnWriteArrayList<>();

    static {
        // Windows and Mac load different library sets; on any other OS none are loaded.
        if (OsUtils.isWindows()) {
            System.loadLibrary("libsndfile-1");
            System.loadLibrary("opus");
            System.loadLibrary("speex");
            System.loadLibrary("Qt5Core");
            System.loadLibrary("voice_engine0");
            System.loadLibrary("ptcHid");
            System.loadLibrary("ptcSnd");
            System.loadLibrary("peitel_norvivex");
        }
        else if (OsUtils.isMac()) {
            System.loadLibrary("QtCore");
            System.loadLibrary("QtGui");
            System.loadLibrary("voice_engine.0.0.1");
        }
    }

    public void sendMessage(byte[] buffer) {
        
        if (mConnection == null || !mConnection.isConnectionAlive()) {
            return;
        }
        
        // encrypted voice
        EncryptionProvider encryptionProvider = Globals.SERVICE.getPluginManager().getPlugin(EncryptionPlugin.class);
        
        // The packet is built in a fixed 2048-byte array that the stream writes into; the flags
        // byte goes straight into index 0 of the same array.
        final byte[] outputBuffer = new byte[2048];
        PacketDataStream pdso = new PacketDataStream(outputBuffer);
        int flags;
        
        final long sessionId;
        final long sequenceId;
        final byte[] compressed;
        byte[] encvoice;
        int length;
        
        flags = target;
        
        sessionId = this.sessionId;
        // The counter advances here, before the channel and user check, so a frame dropped there
        // still uses up a sequence number.
        sequenceId = this.sequenceId + 1;
        this.sequenceId = sequenceId;
        length = buffer.length;
        compressed = new byte[length];
        System.arraycopy(buffer, 0, compressed, 0, length);
        
        Channel currentChannel = Globals.SERVICE.getChannalManager().getCurrentChannel();
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        
        if(currentChannel == null || currentUser == null) {
            return;
        }
        
        // Bit 64 marks an encrypted payload and 0x80 a plain one: target 3 gives a flags byte of
        // 67 encrypted or 131 plain. Bit 64 is what PlaySampleThread reads back as type 2 and
        // decrypts.
        if (encryptionProvider.isVoiceEncryptionEnabled()) {
            flags |= 64;
            encvoice = encryptionProvider.encrypt(compressed, length);
        } else {
            flags |= 0x80;
            encvoice = null;
        }
        
        outputBuffer[0] = (byte) flags;
        
        pdso.rewind();
     
        pdso.next();
        // After the flags come session id, sequence id and payload length, and the length written
        // is that of the payload actually sent, cipher text or plain.
        pdso.writeLong(sessionId);
        pdso.writeLong(sequenceId);
        if (encvoice != null) {
            pdso.writeLong(encvoice.length);
            pdso.append(encvoice, encvoice.length);
        } else {
            pdso.writeLong(length);
            pdso.append(compressed, length);
        }
        
        // Listeners get an exact-length copy, while the UDP send passes the whole array together
        // with the used size.
        byte[] voiceData = new byte[pdso.size()];
        System.arraycopy(outputBuffer, 0, voiceData, 0, pdso.size());
        
        audioListeners.forEach((voiceListener) -> {
            voiceListener.onVoiceSent(voiceData, currentUser, currentChannel);
        });
        
        mConnection.sendUdpMessage(outputBuffer, pdso.size(), false);
    }
    
    @Override
    public Thread start() {
        // A daemon thread does not keep the JVM from exiting; the started flag gates every sample
        // playback call.
        Thread thread = new Thread(this, "NORVIVEXAudio");
        thread.setDaemon(true);
        thread.start();
        started = true;
        return thread;
    }
    
    @Override
    public void prepareToStop() {
        // Clearing started first makes later playSample and playSampleInLoop calls do nothing
        // while the current playback is stopped.
        started = false;
        killThread();
    }
    
    @Override
    public native void stop();
    
    @Override
    public void startRecordingManaged(boolean rec, int target) {
        // The target is saved first so that frames sent after this call carry it in their flags.
        this.target = target;
        
        if (rec) {
            sequenceId = 0;
        }
        
        // Listeners hear of the change before native capture is switched.
        for (AudioRecordingListener rl : mListeners.values()) {
            rl.onRecordingChanged(rec, target);
        }
        startRecording(rec, target);
    }
    
    @Override
    public native void startRecording(boolean rec, int target);
    
    @Override
    public native void addFrameToBuffer(int id, byte[] data, int seq);
    
    @Override
    public native void removeBuffer(int id);
    
    @Override
    public void setConnection(NorvivexConnection conn) {
        mConnection = conn;
    }
    
    @Override
    public native void setSessionId(int sessionId);
    
    /**
     * Only stores the id that sendMessage writes; the int overload is native and separate from it.
     */
    @Override
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }
    
    @Override
    public void playSampleInLoop(String file, boolean loop) {
        if (started) {
            playSample(file, loop);
        }
    }
    
    @Override
    public void playSample(AudioSample audio) {
        
        // Any running playback is stopped and waited for first, so a new sample, a pause or a null
        // sample leaves at most the new one playing.
        if (mPlay != null) {
            killThread();
        }
        
        if (started && (audio != null) && (audio.getAudio() != null)) {
            if (audio.getState().equals(AudioSampleState.Playing)) {
                
                // Kenwood recordings play through PlayRecordThread; every other recording gets a
                // CompositePlaySampleThread.
                mPlay = audio.isKenwoodRecord()
                        ? new PlayRecordThread(audio, this)
                        : audio.getCallType() == Call.TYPE.GROUP_VIDEO_CALL
                                ? new CompositePlaySampleThread(audio, this)
                                : new CompositePlaySampleThread(audio, this);
                
                mPlay.start();
            } else if (audio.getState().equals(AudioSampleState.Paused)) {
                killThread();
            }
        } else {
            killThread();
        }
    }
    
    @Override
    public void addListener(AudioRecordingListener listener) {
        if (listener == null) {
            throw new NullPointerException("Cannot add null listener");
        }
        mListeners.put(listener, listener);
    }
    
    @Override
    public void removeListener(AudioRecordingListener listener) {
        mListeners.remove(listener);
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
    
    @Override
    public native void run();
    
    private native void playSample(String file, boolean loop);
    
    /**
     * For a CompositePlaySampleThread, stopPlaying interrupts and joins each thread, so this call
     * blocks until they end; mPlay is cleared even if the wait is interrupted.
     */
    private void killThread() {
        if (mPlay == null) {
            return;
        }
        try {
            mPlay.stopPlaying();
        } catch (InterruptedException e) {
            LOGGER.error(ExceptionUtils.buildStackTrace(e));
        }
        mPlay = null;
    }
}
