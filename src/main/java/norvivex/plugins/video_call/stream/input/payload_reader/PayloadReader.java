package norvivex.plugins.video_call.stream.input.payload_reader;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import norvivex.plugins.video_call.stream.input.RtpTimestampAdjuster;
import norvivex.plugins.video_call.stream.to.StreamTo;

/**
 * Reads stored or tunnelled RTP packets of one media type and hands each unit it completes to the
 * consumer. Units are timed per ssrc by an adjuster.
 */
public abstract class PayloadReader {

    protected Consumer<StreamTo> consumer;

    protected final Map<Long, RtpTimestampAdjuster> adjusters = new HashMap<>();

    /**
     * The readers report a packet that completes no unit as null; this consumer is handed units
     * only.
     */
    public void setConsumer(Consumer<StreamTo> consumer) {
        this.consumer = streamTo -> {
            if (streamTo != null) {
                consumer.accept(streamTo);
            }
        };
    }

    public abstract void consume(long sessionId, long recordNumber, byte[] item, int length);

    /** Forgets the streams read so far; the next packet of each ssrc starts it anew. */
    public void reset() {
        adjusters.clear();
    }
}
