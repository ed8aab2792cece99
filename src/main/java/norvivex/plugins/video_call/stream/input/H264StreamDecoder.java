package norvivex.plugins.video_call.stream.input;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.nio.ByteBuffer;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;

import norvivex.plugins.video_call.stream.to.StreamTo;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_BGR24;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_alloc;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_free;
import static org.bytedeco.ffmpeg.global.swscale.SWS_BILINEAR;
import static org.bytedeco.ffmpeg.global.swscale.sws_freeContext;
import static org.bytedeco.ffmpeg.global.swscale.sws_getCachedContext;
import static org.bytedeco.ffmpeg.global.swscale.sws_scale;

/**
 * Decodes one H.264 stream, given as Annex-B access units, into pictures with FFmpeg. The dimension
 * is the expected picture size; pictures come out at the size the stream's SPS gives.
 */
public class H264StreamDecoder {

    private final AVCodecContext context;

    private final AVPacket packet = av_packet_alloc();

    private final AVFrame frame = av_frame_alloc();

    private SwsContext swsContext;

    private BytePointer bgr;

    public H264StreamDecoder(Dimension dimension) {
        AVCodec codec = avcodec_find_decoder(AV_CODEC_ID_H264);
        context = avcodec_alloc_context3(codec);
        context.width(dimension.width);
        context.height(dimension.height);
        // Each picture is returned as soon as its slices arrive; a live call has no B-frames.
        context.flags(context.flags() | AV_CODEC_FLAG_LOW_DELAY);
        avcodec_open2(context, codec, (PointerPointer) null);
    }

    /**
     * Returns the picture a reader has already decoded, else decodes the unit's buffer.
     */
    public synchronized Object decode(StreamTo streamTo) {
        BufferedImage image = streamTo.getBufferAsImage();
        return image != null ? image : decode(null, null, streamTo.getBuffer());
    }

    /**
     * Decodes the buffer from its start to its limit, whatever its position. Returns the last
     * picture it completes, or null when it completes none or the decoder is released.
     */
    public synchronized Object decode(Object pts, Object dts, ByteBuffer annexB) {
        if (annexB == null || context.isNull()) {
            return null;
        }
        byte[] data = new byte[annexB.limit()];
        annexB.duplicate().rewind().get(data);
        if (av_new_packet(packet, data.length) < 0) {
            return null;
        }
        packet.data().put(data, 0, data.length);
        int sent = avcodec_send_packet(context, packet);
        av_packet_unref(packet);
        BufferedImage image = null;
        while (sent >= 0 && avcodec_receive_frame(context, frame) == 0) {
            image = toImage(frame);
        }
        return image;
    }

    /**
     * Frees the native codec context, packet, frame and scaling context.
     */
    public synchronized void release() {
        if (context.isNull()) {
            return;
        }
        avcodec_free_context(context);
        av_packet_free(packet);
        av_frame_free(frame);
        sws_freeContext(swsContext);
        swsContext = null;
    }

    private BufferedImage toImage(AVFrame frame) {
        int width = frame.width();
        int height = frame.height();
        swsContext = sws_getCachedContext(swsContext, width, height, frame.format(), width, height,
                AV_PIX_FMT_BGR24, SWS_BILINEAR, null, null, (DoublePointer) null);
        if (bgr == null || bgr.capacity() != width * height * 3L) {
            bgr = new BytePointer((long) width * height * 3);
        }
        sws_scale(swsContext, frame.data(), frame.linesize(), 0, height,
                new PointerPointer<>(bgr, null, null, null), new IntPointer(width * 3, 0, 0, 0));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        bgr.get(((DataBufferByte) image.getRaster().getDataBuffer()).getData());
        return image;
    }
}
