package norvivex.plugins.video_call.stream.input.payload_reader;

import java.nio.ByteBuffer;

import norvivex.plugins.video_call.stream.input.RtpTimestampAdjuster;
import norvivex.plugins.video_call.stream.to.RtpPacket;
import norvivex.plugins.video_call.stream.to.StreamTo;
import norvivex.plugins.video_call.stream.to.StreamType;

/**
 * Reads Opus over RTP: each packet's payload is handed on still encoded, timed at 48 kHz.
 */
public class RtpOpusPayloadReader extends PayloadReader {

    public static long clockToMs(long timestamp) {
        return timestamp / 48;
    }

    @Override
    public void consume(long recSessionId, long recordNumber, byte[] buffer, int retainSize) {
        if (buffer == null) {
            consumer.accept(null);
            return;
        }

        RtpPacket packet = RtpPacket.parse(buffer, retainSize);
        if (packet == null) {
            consumer.accept(null);
            return;
        }

        // Each SSRC gets its own adjuster at 48000 Hz, the RTP clock rate used for Opus.
        RtpTimestampAdjuster adjuster = adjusters.get(packet.ssrc());
        if (adjuster == null) {
            adjuster = new RtpTimestampAdjuster(48000);
            adjusters.put(packet.ssrc(), adjuster);
        }

        // Adjusted before sample time is read, so pts reflects this packet's timestamp.
        adjuster.adjustSampleTimestamp(packet.timestamp());

        byte[] bytes = packet.payload();
        ByteBuffer sampleData = ByteBuffer.wrap(bytes, 0, bytes.length);


        // The payload stays Opus-encoded. Pts is in milliseconds, e.g. a 960-tick step at 48 kHz
        // is 20000 µs, or 20 ms. PurePts keeps the raw RTP timestamp.
        StreamTo streamTo = new StreamTo.Builder(sampleData, StreamType.AUDIO, recSessionId)
                .setPts(adjuster.getSampleTimeUs()/1000L)
                .setPurePts(packet.timestamp())
                .setSsrc(packet.ssrc())
                .setSequence(packet.sequenceNumber())
                .setRecordNumber(recordNumber)
                .build();

        consumer.accept(streamTo);
    }
}
