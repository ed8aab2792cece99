package norvivex.plugins.video_call.stream.to;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

/**
 * One media unit read from RTP: an Opus payload (ByteBuffer) or a decoded picture (BufferedImage).
 * Pts is in milliseconds since the stream's first timestamp; purePts is the raw RTP timestamp.
 */
public class StreamTo {

    private final Object buffer;
    private final StreamType type;
    private final long sessionId;
    private long pts;
    private long purePts;
    private int sequence;
    private long recordNumber;
    private long ssrc;

    private StreamTo(Object buffer, StreamType type, long sessionId) {
        this.buffer = buffer;
        this.type = type;
        this.sessionId = sessionId;
    }

    public StreamType getType() {
        return type;
    }

    public long getSsrc() {
        return ssrc;
    }

    public long getPts() {
        return pts;
    }

    public long getPurePts() {
        return purePts;
    }

    public long getSessionId() {
        return sessionId;
    }

    public long getRecordNumber() {
        return recordNumber;
    }

    /** The payload, or null when this unit holds a picture. */
    public ByteBuffer getBuffer() {
        return buffer instanceof ByteBuffer ? (ByteBuffer) buffer : null;
    }

    /** The picture, or null when this unit holds a payload. */
    public BufferedImage getBufferAsImage() {
        return buffer instanceof BufferedImage ? (BufferedImage) buffer : null;
    }

    public static class Builder {

        private final StreamTo streamTo;

        public Builder(Object buffer, StreamType type, long sessionId) {
            streamTo = new StreamTo(buffer, type, sessionId);
        }

        public Builder setPts(long pts) {
            streamTo.pts = pts;
            return this;
        }

        public Builder setPurePts(long purePts) {
            streamTo.purePts = purePts;
            return this;
        }

        public Builder setSequence(int sequence) {
            streamTo.sequence = sequence;
            return this;
        }

        public Builder setRecordNumber(long recordNumber) {
            streamTo.recordNumber = recordNumber;
            return this;
        }

        public Builder setSsrc(long ssrc) {
            streamTo.ssrc = ssrc;
            return this;
        }

        public StreamTo build() {
            return streamTo;
        }
    }
}
