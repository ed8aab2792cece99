package com.norvivex.recorder.converter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;

/**
 * Interface of stream consumer callback for MixTaMsgConvertDelegate.
 */
public interface IMediaStreamConsumer {

    /**
     * Method of consume raw video data as images after stream processing.
     * @param frame raw {@link BufferedImage} derived from StreamTo object.
     * @param pts presentation time stamp it was taken from.
     * @param purePts purePresentation time stamp it was taken from.
     * @throws IOException if decoding was failed for any reason.
     */
    void onVideoData(BufferedImage frame, long pts, long purePts) throws IOException, InterruptedException;

    /**
     * Method of consume raw audio data as bytes.
     * @param audioData raw bytes of audio data.
     * @param pts presentation time stamp it was taken from.
     * @param purePts purePresentation time stamp it was taken from.
     */
    void onRawAudioData(byte[] audioData, long pts, long purePts) throws FrameGrabber.Exception;

    /**
     * Method of consume Opus encoded audio data.
     * @param audioData {@link ByteBuffer} of Opus audio data.
     * @param pts presentation time stamp it was taken from.
     * @param purePts purePresentation time stamp it was taken from.
     */
    void onOpusAudioData(ByteBuffer audioData, long pts, long purePts) throws FrameRecorder.Exception, FrameGrabber.Exception;
}
