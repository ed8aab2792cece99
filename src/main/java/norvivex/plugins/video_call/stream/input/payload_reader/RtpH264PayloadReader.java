package norvivex.plugins.video_call.stream.input.payload_reader;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import norvivex.plugins.video_call.stream.input.H264StreamDecoder;
import norvivex.plugins.video_call.stream.input.RtpTimestampAdjuster;
import norvivex.plugins.video_call.stream.to.RtpPacket;
import norvivex.plugins.video_call.stream.to.StreamTo;
import norvivex.plugins.video_call.stream.to.StreamType;

/**
 * Reads H.264 over RTP (RFC 6184: single NAL units and FU-A fragments), decodes each ssrc's stream
 * with its own decoder and hands each frame to consumer, timed at 90 kHz. Packets that yield no
 * picture, such as parameter sets, partial fragments or unparsable input, are reported as null.
 */
public class RtpH264PayloadReader extends PayloadReader {

    private static final byte[] NAL_START_CODE = {0, 0, 0, 1};

    private final Map<Long, H264StreamDecoder> decoders = new HashMap<>();

    private final Dimension dimension = new Dimension(640, 480);

    private final FragmentUnits fragments = new FragmentUnits();

    private ByteBuffer spsBuffer;

    private ByteBuffer ppsBuffer;

    private int sequenceNumber;

    private long recordNumber;

    private long purePts;

    public static long clockToMs(long timestamp) {
        return timestamp / 90;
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

        byte[] bytes = packet.payload();
        ByteBuffer sampleData = ByteBuffer.wrap(bytes, 0, bytes.length);

        // Metadata is set before consume so that sequenceNumber, recordNumber and purePts read in
        // consumePacket belong to this packet.
        setMetaData(packet.ssrc(), (int) recordNumber, packet.sequenceNumber(), packet.timestamp());

        consume(recSessionId, packet.ssrc(), sampleData);
    }

    @Override
    public void reset() {
        super.reset();
        decoders.values().forEach(H264StreamDecoder::release);
        decoders.clear();
        spsBuffer = null;
        ppsBuffer = null;
        fragments.reset();
    }

    private void setMetaData(long ssrc, int recordNumber, int sequenceNumber, long timestamp) {
        this.recordNumber = recordNumber;
        this.sequenceNumber = sequenceNumber;
        this.purePts = timestamp;
        // Each SSRC gets its own adjuster at 90000 Hz, the RTP clock rate used for H.264.
        adjusters.computeIfAbsent(ssrc, key -> new RtpTimestampAdjuster(90000)).adjustSampleTimestamp(timestamp);
    }

    private void consume(long recSessionId, long ssrc, ByteBuffer packet) {
        int nalUnitType = packet.hasRemaining() ? getNalUnitType(packet) : 0;
        if (nalUnitType >= 1 && nalUnitType <= 23) {
            handleSingleNalUnit(recSessionId, ssrc, packet);
        } else if (nalUnitType == 28) {
            handleFragmentationNalUnit(recSessionId, ssrc, packet);
        } else {
            // Aggregation packets (STAP, MTAP) and FU-B are not read.
            consumer.accept(null);
        }
    }

    private void consumePacket(long recSessionId, long ssrc, ByteBuffer byteBuffer) {
        // Each SSRC gets its own decoder, created lazily with the dimension current at that
        // moment.
        H264StreamDecoder decoder = decoders.get(ssrc);
        if (decoder == null) {
            decoder = new H264StreamDecoder(dimension);
            decoders.put(ssrc, decoder);
        }

        BufferedImage image = (BufferedImage) decoder.decode(null,null, byteBuffer);

        if (image != null) {
            // Sample time is in microseconds and pts in milliseconds, e.g. 1,500,000 µs gives pts
            // 1500.
            StreamTo streamTo = new StreamTo.Builder(image, StreamType.VIDEO, recSessionId)
                    .setPts(adjusters.get(ssrc).getSampleTimeUs()/1000L)
                    .setPurePts(purePts)
                    .setSequence(sequenceNumber)
                    .setRecordNumber(recordNumber)
                    .setSsrc(ssrc)
                    .build();

            consumer.accept(streamTo);
        } else {
            consumer.accept(null);
        }
    }

    private void handleSingleNalUnit(long recSessionId, long ssrc, ByteBuffer packet) {
        int size = packet.remaining();
        int nalUnitType = getNalUnitType(packet);

        // The buffer holds the 4-byte start code plus the NAL, e.g. a 100-byte NAL needs 104
        // bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(size + 4);
        byteBuffer.put(NAL_START_CODE);
        byteBuffer.put(packet.array(), 0, packet.array().length);

        // Gets NAL unit type, 7..8 are PS (parameter sets, SPS or PPS)
        if (nalUnitType == 7) {
            // Parameter sets are only stored. Slices are decoded once both SPS and PPS have
            // arrived.
            spsBuffer = byteBuffer;
            consumer.accept(null);
        } else if (nalUnitType == 8) {
            ppsBuffer = byteBuffer;
            consumer.accept(null);
        } else if (nalUnitType == 5 || nalUnitType == 1){  // Coded slice of an IDR (5) or non-IDR (1) picture
            if (consumer != null && spsBuffer != null && ppsBuffer != null) {
                // Only IDR slices (type 5) pass through concatenatePacket before decoding.
                consumePacket(recSessionId, ssrc, nalUnitType == 5 ?
                        concatenatePacket(byteBuffer) : byteBuffer);
            } else if (consumer != null) {
                consumer.accept(null);
            }
        } else {
            consumer.accept(null);
        }
    }

    private void handleFragmentationNalUnit(long recSessionId, long ssrc, ByteBuffer packet) {
        int size = packet.remaining();
        // FU-A layout: byte 0 is the indicator and byte 1 is the FU header. The rebuilt NAL header
        // takes the top 3 bits from the indicator and the type from the FU header, e.g. 0x7C and
        // 0x85 give 0x65. Bit 0x80 marks the start fragment and 0x40 the end fragment.
        int indicatorFU = packet.get(0) & 0xFF;
        int headerFU = packet.get(1) & 0xFF;
        int nalUnitType = headerFU & 0x1F;
        byte header_NAL = (byte) ((indicatorFU & 0xE0) | nalUnitType);
        boolean isFirstFragmentUnit = (headerFU & 0x80) > 0;

        if (isFirstFragmentUnit) {
            fragments.reset();
            fragments.sequence(sequenceNumber);
            // Copying from offset 1 and overwriting the FU header byte makes the buffered NAL
            // begin with the rebuilt header.
            byte[] fragmentUnit = Arrays.copyOfRange(packet.array(), 1, size);
            fragmentUnit[0] = header_NAL;
            fragments.appendFragmentUnit(fragmentUnit, 0, fragmentUnit.length);
            consumer.accept(null);
        } else {
            // RTP sequence numbers are 16-bit and wrap from 65535 to 0. Any gap discards the
            // partial NAL.
            if ((fragments.sequence() + 1) % 65536 != sequenceNumber) {
                fragments.reset();
                consumer.accept(null);
                return;
            } else {
                fragments.sequence(sequenceNumber);
            }
            // Continuation fragments drop both the indicator and the FU header.
            byte[] fragmentUnit = Arrays.copyOfRange(packet.array(), 2, size);
            fragments.appendFragmentUnit(fragmentUnit, 0, fragmentUnit.length);
            boolean isLastFragmentUnit = (headerFU & 0x40) > 0;

            if (isLastFragmentUnit) {
                byte[] data = new byte[4 + fragments.nalLength];
                System.arraycopy(NAL_START_CODE, 0, data, 0, 4);
                System.arraycopy(fragments.nalData, 0, data, 4, fragments.nalLength);
                // Reset before decoding, so the next start fragment always begins an empty NAL.
                fragments.reset();

                // Without SPS and PPS the completed NAL is dropped and consumer is not called.
                if (consumer != null && spsBuffer != null && ppsBuffer != null) {
                    ByteBuffer byteBuffer = ByteBuffer.wrap(data);
                    consumePacket(recSessionId, ssrc, nalUnitType == 5 ? concatenatePacket(byteBuffer) : byteBuffer);
                }
            } else {
                consumer.accept(null);
            }
        }
    }

    private int getNalUnitType(ByteBuffer packet) {
        return packet.get(0) & 0x1F;
    }

    /**
     * Puts the stored SPS and PPS before an IDR slice, so that a decoder can start at any IDR.
     */
    private ByteBuffer concatenatePacket(ByteBuffer idr) {
        return ByteBuffer.allocate(spsBuffer.capacity() + ppsBuffer.capacity() + idr.capacity())
                .put(spsBuffer.array()).put(ppsBuffer.array()).put(idr.array());
    }

    /**
     * The NAL being rebuilt from FU-A fragments and the sequence number of its last fragment; -2
     * while none is pending, so that no fragment follows on.
     */
    private static class FragmentUnits {

        private int sequence = -2;

        private int nalLength;

        private byte[] nalData = new byte[0];

        void reset() {
            sequence = -2;
            nalLength = 0;
        }

        void sequence(int sequence) {
            this.sequence = sequence;
        }

        int sequence() {
            return sequence;
        }

        void appendFragmentUnit(byte[] data, int offset, int length) {
            if (nalLength + length > nalData.length) {
                nalData = Arrays.copyOf(nalData, Math.max(2 * nalData.length, nalLength + length));
            }
            System.arraycopy(data, offset, nalData, nalLength, length);
            nalLength += length;
        }
    }
}
