package com.norvivex.recorder.converter;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_AAC;
import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_H264;
import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_OPUS;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_alloc;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_free;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_alloc_context3;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_find_decoder;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_free_context;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_open2;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_receive_frame;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_send_packet;
import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_YUV420P;
import static org.bytedeco.ffmpeg.global.avutil.AV_SAMPLE_FMT_FLT;
import static org.bytedeco.ffmpeg.global.avutil.AV_SAMPLE_FMT_FLTP;
import static org.bytedeco.ffmpeg.global.avutil.av_channel_layout_default;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_alloc;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_free;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.ShortPointer;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;

/**
 * Writes the composite video (H.264) and the audio of all sources mixed into one track (AAC) to an
 * MP4 file. Video timestamps are 90 kHz ticks, audio timestamps 48 kHz ticks, both from the start
 * of the file. Every source is mixed at its own timestamps, so PTV and group video calls are
 * written alike.
 */
public class VideoToFileConsumer implements IMediaStreamConsumer {

    private static final int FRAME_RATE = 30;
    private static final int SAMPLE_RATE = 48000;
    /**
     * Mixed audio is written this many samples behind the latest packet, so packets of several
     * sources that arrive a little out of order are still summed in place.
     */
    private static final int MIX_DELAY = SAMPLE_RATE;

    private final FFmpegFrameRecorder recorder;
    private final Java2DFrameConverter converter = new Java2DFrameConverter();
    private final Map<Long, AVCodecContext> decoders = new HashMap<>();
    private final AVPacket packet = av_packet_alloc();
    private final AVFrame decoded = av_frame_alloc();

    private short[] mix = new short[2 * MIX_DELAY];
    private long mixStart = 0;
    private long mixEnd = 0;
    private long lastFrameNumber = -1;

    public VideoToFileConsumer(String file, int width, int height, boolean nonPtv, int audioSources)
            throws FrameRecorder.Exception {
        recorder = new FFmpegFrameRecorder(file, width, height, 1);
        recorder.setFormat("mp4");
        recorder.setVideoCodec(AV_CODEC_ID_H264);
        recorder.setPixelFormat(AV_PIX_FMT_YUV420P);
        recorder.setFrameRate(FRAME_RATE);
        recorder.setAudioCodec(AV_CODEC_ID_AAC);
        recorder.setSampleRate(SAMPLE_RATE);
        recorder.start();
    }

    /**
     * Writes one picture per frame slot; a later picture for a slot already written is dropped.
     */
    @Override
    public void onVideoData(BufferedImage frame, long pts, long purePts) throws IOException {
        long frameNumber = pts * FRAME_RATE / 90000;
        if (frameNumber <= lastFrameNumber) {
            return;
        }
        lastFrameNumber = frameNumber;
        recorder.setFrameNumber((int) frameNumber);
        recorder.record(converter.convert(frame));
    }

    /**
     * Takes 16-bit little-endian mono PCM at 48 kHz.
     */
    @Override
    public void onRawAudioData(byte[] audioData, long pts, long purePts) throws FrameGrabber.Exception {
        short[] samples = new short[audioData.length / 2];
        ByteBuffer.wrap(audioData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        mixAudio(samples, pts);
        try {
            writeAudio(mixEnd - MIX_DELAY);
        } catch (FrameRecorder.Exception e) {
            throw new FrameGrabber.Exception(e.getMessage(), e);
        }
    }

    @Override
    public void onOpusAudioData(ByteBuffer audioData, long pts, long ssrc)
            throws FrameRecorder.Exception, FrameGrabber.Exception {
        mixAudio(decodeOpus(ssrc, audioData), pts);
        writeAudio(mixEnd - MIX_DELAY);
    }

    public void finish() throws Exception {
        try {
            writeAudio(mixEnd);
            recorder.stop();
        } finally {
            recorder.release();
            for (AVCodecContext context : decoders.values()) {
                avcodec_free_context(context);
            }
            av_packet_free(packet);
            av_frame_free(decoded);
        }
    }

    /**
     * Each source gets its own decoder, giving mono 48 kHz samples.
     */
    private short[] decodeOpus(long ssrc, ByteBuffer audioData) throws FrameGrabber.Exception {
        AVCodecContext context = decoders.get(ssrc);
        if (context == null) {
            AVCodec codec = avcodec_find_decoder(AV_CODEC_ID_OPUS);
            context = avcodec_alloc_context3(codec);
            context.sample_rate(SAMPLE_RATE);
            av_channel_layout_default(context.ch_layout(), 1);
            if (avcodec_open2(context, codec, (AVDictionary) null) < 0) {
                throw new FrameGrabber.Exception("Could not open the Opus decoder.");
            }
            decoders.put(ssrc, context);
        }

        byte[] bytes = new byte[audioData.remaining()];
        audioData.duplicate().get(bytes);
        short[] samples = new short[0];
        try (BytePointer data = new BytePointer(bytes)) {
            packet.data(data).size(bytes.length);
            if (avcodec_send_packet(context, packet) < 0) {
                throw new FrameGrabber.Exception("Could not decode an Opus packet.");
            }
            while (avcodec_receive_frame(context, decoded) >= 0) {
                int count = decoded.nb_samples();
                int offset = samples.length;
                samples = Arrays.copyOf(samples, offset + count);
                int format = decoded.format();
                if (format == AV_SAMPLE_FMT_FLTP || format == AV_SAMPLE_FMT_FLT) {
                    float[] values = new float[count];
                    new FloatPointer(decoded.data(0)).get(values);
                    for (int i = 0; i < count; i++) {
                        samples[offset + i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, values[i] * 32767));
                    }
                } else {
                    new ShortPointer(decoded.data(0)).get(samples, offset, count);
                }
            }
            packet.data(null).size(0);
        }
        return samples;
    }

    /**
     * Adds the samples to the mix at their position; those before the part already written are
     * dropped.
     */
    private void mixAudio(short[] samples, long pts) {
        long end = pts + samples.length;
        if (end - mixStart > mix.length) {
            mix = Arrays.copyOf(mix, (int) (end - mixStart));
        }
        for (int i = (int) Math.max(0, mixStart - pts); i < samples.length; i++) {
            int position = (int) (pts + i - mixStart);
            mix[position] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mix[position] + samples[i]));
        }
        mixEnd = Math.max(mixEnd, end);
    }

    private void writeAudio(long to) throws FrameRecorder.Exception {
        int count = (int) (to - mixStart);
        if (count <= 0) {
            return;
        }
        recorder.recordSamples(SAMPLE_RATE, 1, ShortBuffer.wrap(mix, 0, count));
        System.arraycopy(mix, count, mix, 0, mix.length - count);
        Arrays.fill(mix, mix.length - count, mix.length, (short) 0);
        mixStart = to;
    }
}
