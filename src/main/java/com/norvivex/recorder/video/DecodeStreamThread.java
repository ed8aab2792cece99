/*
 * Decodes a bounded run of recorded entries from a PlayDataProvider, starting at its current play
 * position, routing each one by RTP payload type to the H.264 or Opus reader. The play position
 * moves after every entry, so the next run resumes where this one stopped. The audio sample's
 * change hook fires after each decoded entry and once at the end.
 */
package com.norvivex.recorder.video;

import java.util.Arrays;
import java.util.function.Consumer;

import norvivex.plugins.record.audio.sample.AudioSample;
import norvivex.plugins.record.audio.sample.AudioSampleState;
import norvivex.plugins.video_call.stream.input.payload_reader.PayloadReader;
import norvivex.plugins.video_call.stream.to.StreamTo;
import norvivex.service.PacketDataStream;

public class DecodeStreamThread extends Thread {
    /**
     * This is the most entries handled per run: starting at 100, a run stops by 180, or sooner at
     * the data's end, when playback leaves Playing, or on interrupt.
     */
    public static final int DECODE_COUNT = 80;
    private PlayDataProvider dataProvider;
    private AudioSample audioSample;
    private PayloadReader h264PayloadReader;
    private PayloadReader opusPayloadReader;
    private Consumer<StreamTo> consumer;

    public DecodeStreamThread(PlayDataProvider dataProvider, AudioSample audioSample, PayloadReader h264PayloadReader, PayloadReader opusPayloadReader, Consumer<StreamTo> consumer) {
        this.dataProvider = dataProvider;
        this.audioSample = audioSample;
        this.h264PayloadReader = h264PayloadReader;
        this.opusPayloadReader = opusPayloadReader;
        this.consumer = consumer;
    }

    @Override
    public void run() {
        try {

            long startDecode = dataProvider.getPlayPosition();
            long decodePos =  startDecode;
            while (decodePos < dataProvider.size() && decodePos < startDecode + DecodeStreamThread.DECODE_COUNT && stateIsPlaying() && !isInterrupted()) {
                byte[] bytes = dataProvider.get(decodePos);
                int payloadType = 0;
                long sessionId = -1;
                // Null entries and entries under six bytes reach no reader; the three longs read
                // first are session id, ssrc and packet number, and the RTP packet follows them.
                if (bytes != null && bytes.length >= 6) {
                    PacketDataStream packetDataStream = new PacketDataStream(bytes);
                    packetDataStream.next();
                    sessionId = packetDataStream.readLong();
                    long ssrc = packetDataStream.readLong();
                    long packetNumber = packetDataStream.readLong();
                    byte[] packet = Arrays.copyOfRange(bytes, packetDataStream.size(), bytes.length);
                    // The payload type is the low seven bits of the RTP header's second byte; 0xE0
                    // there gives 96, which selects the H.264 reader, and anything else goes to
                    // Opus.
                    payloadType = packet.length > 1 ? (packet[1] & 0x7F) : 0;
                    PayloadReader payloadReader = payloadType == 96 ? h264PayloadReader : opusPayloadReader;
                    payloadReader.consume(sessionId, decodePos, bytes, bytes.length);
                    decodePos++;

                    dataProvider.setPlayPosition(decodePos);
                    audioSample.getOnChange().run();
                } else {
                    // Skip entries that carry no packet.
                    decodePos++;
                    dataProvider.setPlayPosition(decodePos);
                }
            }
            audioSample.getOnChange().run();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean stateIsPlaying() {
        return audioSample.getState() == AudioSampleState.Playing && !isInterrupted();
    }
}
