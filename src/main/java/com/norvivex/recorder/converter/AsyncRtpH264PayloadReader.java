package com.norvivex.recorder.converter;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.logging.Logger;

import jdk.nashorn.internal.runtime.ParserException;

import norvivex.plugins.video_call.stream.input.H264StreamDecoder;
import norvivex.plugins.video_call.stream.input.payload_reader.RtpH264PayloadReader;
import norvivex.plugins.video_call.stream.to.RtpPacket;
import norvivex.plugins.video_call.stream.to.StreamTo;
import norvivex.plugins.video_call.stream.to.StreamType;

/**
 * Reads H.264 over RTP and hands each decoded frame to consumer. Packets that yield no picture,
 * such as parameter sets, partial fragments or unparsable input, are reported as null.
 */
public class AsyncRtpH264PayloadReader extends RtpH264PayloadReader {

    private static final Logger LOGGER = Logger.getLogger(AsyncRtpH264PayloadReader.class.getName());

    @Override
    public void consume(long recSessionId, long recordNumber, byte[] buffer, int retainSize) throws ParserException {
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

        // Metadata is set before super.consume so that sequenceNumber, recordNumber and purePts
        // read in consumePacket belong to this packet.
        setMetaData(packet.ssrc(), (int) recordNumber, packet.sequenceNumber(), packet.timestamp());

        super.consume(recSessionId, packet.ssrc(), sampleData);
    }

    @Override
    protected void consumePacket(long recSessionId, long ssrc, ByteBuffer byteBuffer) {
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

    @Override
    protected void handleSingleNalUnit(long recSessionId, long ssrc, ByteBuffer packet) {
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

    @Override
    protected void handleFragmentationNalUnit(long recSessionId, long ssrc, ByteBuffer packet) {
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
}
