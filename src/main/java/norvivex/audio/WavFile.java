package norvivex.audio;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a PCM WAV file whose size is known up front: the header is written on creation, then
 * the frames; each frame holds one sample per channel, little endian.
 */
public class WavFile {
    private final OutputStream out;
    private final int numChannels;
    private final int bytesPerSample;
    private final int validBits;
    private long framesRemaining;

    private WavFile(File file, int numChannels, long numFrames, int validBits, long sampleRate) throws IOException {
        this.numChannels = numChannels;
        this.validBits = validBits;
        this.bytesPerSample = (validBits + 7) / 8;
        this.framesRemaining = numFrames;
        this.out = new BufferedOutputStream(new FileOutputStream(file));

        long dataLength = numFrames * numChannels * bytesPerSample;
        out.write("RIFF".getBytes());
        writeLE(36 + dataLength, 4);
        out.write("WAVEfmt ".getBytes());
        writeLE(16, 4);
        writeLE(1, 2);
        writeLE(numChannels, 2);
        writeLE(sampleRate, 4);
        writeLE(sampleRate * numChannels * bytesPerSample, 4);
        writeLE(numChannels * bytesPerSample, 2);
        writeLE(validBits, 2);
        out.write("data".getBytes());
        writeLE(dataLength, 4);
    }

    public static WavFile newWavFile(File file, int numChannels, long numFrames, int validBits, long sampleRate) throws IOException, WavFileException {
        if (numChannels < 1 || validBits < 2 || validBits > 64 || numFrames < 0) {
            throw new WavFileException("Invalid wav format");
        }
        return new WavFile(file, numChannels, numFrames, validBits, sampleRate);
    }

    public long getFramesRemaining() {
        return framesRemaining;
    }

    /**
     * Writes interleaved samples.
     */
    public int writeFrames(int[] sampleBuffer, int numFramesToWrite) throws IOException {
        int frames = (int) Math.min(numFramesToWrite, framesRemaining);
        for (int i = 0; i < frames * numChannels; i++) {
            writeLE(sampleBuffer[i], bytesPerSample);
        }
        framesRemaining -= frames;
        return frames;
    }

    /**
     * Writes samples in -1..1, one array per channel.
     */
    public int writeFrames(double[][] sampleBuffer, int numFramesToWrite) throws IOException {
        int frames = (int) Math.min(numFramesToWrite, framesRemaining);
        long scale = (1L << (validBits - 1)) - 1;
        for (int f = 0; f < frames; f++) {
            for (int c = 0; c < numChannels; c++) {
                writeLE((long) (sampleBuffer[c][f] * scale) + (bytesPerSample == 1 ? 128 : 0), bytesPerSample);
            }
        }
        framesRemaining -= frames;
        return frames;
    }

    public void close() throws IOException {
        out.close();
    }

    private void writeLE(long value, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (value >> (8 * i)));
        }
    }
}
