/*
 * Wraps a native Opus decoder from the jitsi library to turn Opus packets into 16-bit PCM bytes.
 * The decoder is made once per instance for a fixed sampling rate and channel count, every decode
 * call reuses one large buffer, and the native decoder is released when the object is finalized.
 */
package norvivex.audio;

import java.nio.ByteBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jitsi.impl.neomedia.codec.audio.opus.Opus;

public class JavaOpus {

    private final long c_decoder;
    private final int channels;

    private static final Logger LOGGER = LogManager.getLogger(JavaOpus.class.getName());
    private static int BUFFER_SIZE = 4190208;
    private ByteBuffer decodeBuffer = ByteBuffer.allocate(BUFFER_SIZE);

    /**
     * Only the five rates Opus supports are accepted; any other rate throws before a native
     * decoder is made.
     */
    public JavaOpus(int fs, int channels) {
        switch (fs) {
            case 8000:
            case 12000:
            case 16000:
            case 24000:
            case 48000:
                break;
            default:
                throw new RuntimeException("fs is the sampling rate and must be 8000, 12000, 16000, 24000, or 48000");
        }
        c_decoder = Opus.decoder_create(fs, channels);
        this.channels = channels;
    }

    public byte[] decode(byte[] packetData) {

        // The number of samples per channel is read from the packet itself and sets how much is
        // decoded.
        int frameSize = Opus.decoder_get_nb_samples(c_decoder, packetData, 0, packetData.length);

        int decodedSamples = Opus.decode(c_decoder, packetData, 0, packetData.length, decodeBuffer.array(), 0, frameSize, 0);

        // A negative result is the decoder's error code; the buffer is reset and null returned.
        if (decodedSamples < 0) {
            LOGGER.warn(String.format("Decode error: %d", decodedSamples));
            decodeBuffer.clear();
            return null;
        }

        // 16-bit samples: two bytes each
        decodeBuffer.position(decodedSamples * 2 * channels);
        // With 960 samples in stereo the result holds 960 × 2 × 2 = 3840 bytes.
        decodeBuffer.flip();

        byte[] decodedData = new byte[decodeBuffer.remaining()];

        decodeBuffer.get(decodedData);
        decodeBuffer.clear();

        return decodedData;
    }

    @Override
    protected void finalize() throws Throwable {
        Opus.decoder_destroy(c_decoder);
        super.finalize();
    }
}
