/*
 * Writes a recorded sample to disk as a mono, 16-bit, 24000 Hz WAV file through WavFile,
 * converting each stored byte buffer into sample values.
 */
package norvivex.audio;

import java.io.File;
import java.io.IOException;

import norvivex.plugins.record.audio.sample.AudioSample;

public class Wav {

    public static final int WAVFILE_SAMPLES_PER_SECOND = 24000;

    private class AudioHeader {

        String riff_tag;
        int riff_length;
        String wave_tag;

        String fmt_tag;
        int fmt_length;
        short audio_format;
        short num_channels;
        int sample_rate;
        int byte_rate;
        short block_align;
        short bits_per_sample;

        String data_tag;
        int data_length;
    }

    public static void writeWav(AudioSample sample, File f) throws IOException, WavFileException {

        // The declared frame count allows one second per packet: the number of packets times
        // 24000.
        WavFile wavFile = WavFile.newWavFile(f, 1, sample.getAudio().size() * WAVFILE_SAMPLES_PER_SECOND, 16, WAVFILE_SAMPLES_PER_SECOND);
        try {
            int[] tmp = null;
            for (byte[] buffer : sample.getAudio()) {
                tmp = toInt(buffer);
                wavFile.writeFrames(tmp, tmp.length);
            }
        } finally {
            wavFile.close();
        }
    }

    public static int[] toInt(byte[] buff) {
        int[] tb = new int[buff.length / 2];
        for (int i = 0; i < tb.length; i++) {
            // Bytes are read in pairs, high byte first and signed: 0x01, 0x02 gives 258 and 0xFF,
            // 0xFE gives -2; an odd last byte is dropped.
            tb[i] = ((buff[i * 2] << 8) + (buff[i * 2 + 1] & 0xFF));
        }
        return tb;
    }

}
