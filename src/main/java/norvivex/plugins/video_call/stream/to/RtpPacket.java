package norvivex.plugins.video_call.stream.to;

import java.util.Arrays;

import norvivex.service.PacketDataStream;

/**
 * An RTP packet as stored or tunnelled: a flag byte, the session id, ssrc and packet number as
 * PacketDataStream integers, then the RTP packet (RFC 3550). The timestamp is unsigned 32-bit.
 */
public record RtpPacket(long sessionId, long ssrc, int sequenceNumber, long timestamp, int payloadType,
                        byte[] payload) {

    private static final int RTP_HEADER_SIZE = 12;

    /**
     * Reads the first len bytes of item; null when they hold no RTP version 2 packet.
     */
    public static RtpPacket parse(byte[] item, int len) {
        if (item == null || len > item.length) {
            return null;
        }
        PacketDataStream pds = new PacketDataStream(item);
        pds.next();
        long sessionId = pds.readLong();
        long ssrc = pds.readLong();
        pds.readLong();

        int rtp = pds.size();
        if (len - rtp < RTP_HEADER_SIZE || (item[rtp] & 0xC0) != 0x80) {
            return null;
        }
        // The payload follows the CSRC list and, when the X bit is set, the header extension.
        int start = rtp + RTP_HEADER_SIZE + 4 * (item[rtp] & 0x0F);
        if ((item[rtp] & 0x10) != 0 && start + 4 <= len) {
            start += 4 + 4 * (((item[start + 2] & 0xFF) << 8) | (item[start + 3] & 0xFF));
        }
        // With the P bit set, the last byte counts the padding bytes.
        int end = (item[rtp] & 0x20) != 0 ? len - (item[len - 1] & 0xFF) : len;
        if (start > end) {
            return null;
        }
        int sequenceNumber = ((item[rtp + 2] & 0xFF) << 8) | (item[rtp + 3] & 0xFF);
        long timestamp = ((item[rtp + 4] & 0xFFL) << 24) | ((item[rtp + 5] & 0xFF) << 16)
                | ((item[rtp + 6] & 0xFF) << 8) | (item[rtp + 7] & 0xFF);
        return new RtpPacket(sessionId, ssrc, sequenceNumber, timestamp, item[rtp + 1] & 0x7F,
                Arrays.copyOfRange(item, start, end));
    }
}
