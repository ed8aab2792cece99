package norvivex.plugins.video_call.stream.input;

/**
 * Turns the 32-bit RTP timestamps of one stream into time since its first timestamp, counting the
 * wraps past 2^32: each timestamp is taken as the step, within half the range forward or back,
 * from the one before, so a late packet from before a wrap is not counted as a wrap.
 */
public class RtpTimestampAdjuster {

    private final int clockRate;

    private long firstTimestamp = -1;

    private long lastTimestamp;

    public RtpTimestampAdjuster(int clockRate) {
        this.clockRate = clockRate;
    }

    public void adjustSampleTimestamp(long timestamp) {
        if (firstTimestamp < 0) {
            firstTimestamp = timestamp;
            lastTimestamp = timestamp;
        }
        // The low 32 bits of the difference, read as signed, are the step.
        lastTimestamp += (int) (timestamp - lastTimestamp);
    }

    /** Microseconds from the first timestamp to the last adjusted one. */
    public long getSampleTimeUs() {
        return (lastTimestamp - firstTimestamp) * 1_000_000L / clockRate;
    }
}
