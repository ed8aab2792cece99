/*
 * Feeds raw call packets into RTP payload readers and hands their output to a stream puller. The
 * constructor wires the H.264 reader to the puller's video callback and the Opus reader to its
 * audio callback, so each packet given to handleVideo or handleAudio reaches the puller. Start and
 * stop run on the shared Globals executor, and stop resets both readers after the puller has
 * stopped.
 */
package norvivex.plugins.video_call.service;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import norvivex.Globals;
import norvivex.plugins.video_call.stream.input.StreamPuller;
import norvivex.plugins.video_call.stream.input.payload_reader.RtpH264PayloadReader;
import norvivex.plugins.video_call.stream.input.payload_reader.RtpOpusPayloadReader;
import norvivex.service.ProtocolContext;

public class StreamServiceStoredImpl implements StreamService {

    /**
     * A single thread consumes all video and audio packets, one at a time, in the order they were
     * handed in.
     */
    private final ExecutorService putStreamExecutor = Executors.newSingleThreadExecutor();

    private final StreamPuller streamPuller;

    private final RtpH264PayloadReader h264PayloadReader;

    private final RtpOpusPayloadReader opusPayloadReader;

    public StreamServiceStoredImpl(StreamPuller streamPuller, RtpH264PayloadReader h264PayloadReader,
                                   RtpOpusPayloadReader opusPayloadReader) {
        this.streamPuller = streamPuller;
        this.h264PayloadReader = h264PayloadReader;
        this.opusPayloadReader = opusPayloadReader;
        this.h264PayloadReader.setConsumer(streamPuller::onVideoReceived);
        this.opusPayloadReader.setConsumer(streamPuller::onAudioReceived);
    }

    @Override
    public void startStreaming(int participantId) {
        Globals.EXECUTOR_SERVICE.execute(() -> streamPuller.onStart(participantId));
    }

    @Override
    public void stopStreaming() {
        Globals.EXECUTOR_SERVICE.execute(() -> {
            streamPuller.onStop();
            h264PayloadReader.reset();
            opusPayloadReader.reset();
        });
    }

    @Override
    public void disableCamera(boolean disabled) {

    }

    @Override
    public void disableMicrophone(boolean disabled) {

    }

    @Override
    public void handleVideo(byte[] buffer, int length, ProtocolContext context) {
        // Copied first: the reader thread reuses its buffer for the next packet.
        byte[] packet = Arrays.copyOf(buffer, length);
        putStreamExecutor.execute(() -> h264PayloadReader.consume(0, 0, packet, length));
    }

    @Override
    public void handleAudio(byte[] buffer, int length, ProtocolContext context) {
        // Audio takes the same copy-then-queue path as video on the same thread, so audio and
        // video packets are never consumed at the same time.
        byte[] packet = Arrays.copyOf(buffer, length);
        putStreamExecutor.execute(() -> opusPayloadReader.consume(0, 0, packet, length));
    }
}
