/*
 * Holds one recorded audio message: its raw packet list, length, a duration, playback state and
 * position, call type, name and callbacks. The packet list starts null and is filled either
 * wholesale by setAudio or by setAudioProto, which copies tunnel packets and keeps only certain
 * packet types. State is volatile and the play position is read and written under the object lock,
 * so a value set on one thread is seen by another.
 */
package norvivex.plugins.record.audio.sample;

import com.norvivex.recorder.data.Call;

import de.vontis.vontis.NorvivexProto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

public class AudioSample {
    private List<byte[]> audio = null;
    private Date duration;
    private volatile AudioSampleState state;
    private Runnable onChange;
    private int playPositon;
    private long audioLen;

    private String name;

    private boolean isKenwoodRecord;

    private Call.TYPE callType;

    public Call.TYPE getCallType() {
        return callType;
    }

    public void setCallType(Call.TYPE callType) {
        this.callType = callType;
    }

    private Consumer<Long> syncConsumer;

    public AudioSample(long audioLen) {
        this.audioLen = audioLen;
        // Duration is a Date whose epoch milliseconds are audioLen times 60; for example audioLen
        // 1000 gives 60000 ms, one minute past the epoch.
        duration = new Date(audioLen * 60);
        state = AudioSampleState.Initialization;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) { this.name = name; }

    public List<byte[]> getAudio() {
        return audio;
    }

    public void setSyncConsumer(Consumer<Long> syncConsumer) {
        this.syncConsumer = syncConsumer;
    }

    public Consumer<Long> getSyncConsumer() {
        return syncConsumer;
    }

    public void setAudio(List<byte[]> audio) {
        this.audio = audio;
    }

    /**
     * Appends to the current list, so setAudio or setAudioProto must have run first; the list is
     * null until then.
     */
    public void addAudio(byte[] audio) {
        this.audio.add(audio);
    }

    public Date getDuration() {
        return duration;
    }

    public void setDuration(Date duration) {
        this.duration = duration;
    }

    public AudioSampleState getState() {
        return state;
    }

    public void setState(AudioSampleState state) {
        this.state = state;
    }

    public Runnable getOnChange() {
        return onChange;
    }

    public void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    public synchronized int getPlayPositon() {
        return playPositon;
    }

    public synchronized  void setPlayPositon(int playPositon) {
        this.playPositon = playPositon;
    }

    public long getAudioLen() {
        return audioLen;
    }

    public boolean isKenwoodRecord() {
        return isKenwoodRecord;
    }

    public void setKenwoodRecord(boolean kenwoodRecord) {
        isKenwoodRecord = kenwoodRecord;
    }

    public void setAudioLen(long audioLen) {
        this.audioLen = audioLen;
    }

    /**
     * Replaces any earlier packet list with a fresh one, even when no packet passes the filter.
     */
    public void setAudioProto(List<NorvivexProto.UDPTunnel> udpTunnels) {
        audio = new ArrayList<>();
        for (NorvivexProto.UDPTunnel udpTunnel : udpTunnels) {
            byte[] data = udpTunnel.getPacket().toByteArray();
            // packet type is stored in the upper three bits of the first byte
            int type = (data[0] >> 5) & 7;
            // Only types 0, 2 and 4 are kept. The mask drops sign-extended bits of a negative
            // byte: first byte 0x80 is -128, shifting gives -4, and masking gives 4, so the packet
            // is kept; 0x60 gives 3 and is skipped.
            if (type != 2 &&
                    type != 4 &&
                    type != 0) {
                continue;
            }

            audio.add(data);
        }
    }
}
