/*
 * Turns depacketized units into playback. Audio goes straight to the audio engine under the
 * participant id. Video is held back or dropped to stay in step with the last audio timestamp,
 * then decoded and sent to listeners. onStart builds a fresh decoder; onStop releases it and
 * resets the sync state, and video is then ignored until the next onStart.
 */
package norvivex.plugins.video_call.stream.input;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import norvivex.audio.AudioEngine;
import norvivex.plugins.video_call.stream.VideoStreamListener;
import norvivex.plugins.video_call.stream.to.StreamTo;
import norvivex.plugins.video_call.stream.to.StreamType;

public class StreamPullerImpl implements StreamPuller {

    /**
     * Added to each video pts before it is compared with the last audio pts.
     */
    private static final int PROGRAM_DELAY = 600;

    /**
     * Largest gap, in pts units, at which a video frame still counts as in step.
     */
    private static final int MAX_DELTA = 100;

    private final AudioEngine audioEngine;

    private H264StreamDecoder decoder;

    private List<VideoStreamListener> listeners;

    /**
     * Для синхронизации видео
     */
    private Queue<StreamTo> videoStreamBuffer = new LinkedList<>();

    private int participantId;

    /**
     * Zero means no audio has been seen yet, or that onStop has reset it; while it is zero, video
     * passes through unsynchronized.
     */
    private long lastAudioPts;

    /**
     * Sequence number handed to the audio engine, counting from zero for each call.
     */
    private int audioSeq;

    private Dimension dimension;

    public StreamPullerImpl(Dimension dimension, AudioEngine audioEngine) {
        listeners = new ArrayList<>();
        this.audioEngine = audioEngine;
        this.dimension = dimension;
        decoder = new H264StreamDecoder(dimension);
    }

    @Override
    public void onStart(int participantId) {
        this.participantId = participantId;
        decoder = new H264StreamDecoder(dimension);
    }

    @Override
    public void onStop() {
        lastAudioPts = 0;
        audioSeq = 0;
        videoStreamBuffer.clear();
        if (decoder != null) {
            decoder.release();
        }
        decoder = null;
    }

    @Override
    public void onVideoReceived(StreamTo streamTo) {
        StreamTo syncedStreamTo = synchronizeVideo(streamTo);
        if(decoder != null && syncedStreamTo != null) {
            // The type check and the SSRC use the incoming unit, not the synced one.
            if(streamTo.getType() == StreamType.VIDEO) {
                BufferedImage image = (BufferedImage) decoder.decode(syncedStreamTo);
                if(image != null) {
                    listeners.forEach(listener -> listener.onFrameReceived(streamTo.getSsrc(), image));
                }
            }
        }
    }

    @Override
    public void onAudioReceived(StreamTo streamTo) {
        if(streamTo.getType() == StreamType.AUDIO) {
            lastAudioPts = streamTo.getPts();
            audioEngine.addFrameToBuffer(participantId, streamTo.getBuffer().array(), audioSeq++);
        }
    }

    private StreamTo synchronizeVideo(StreamTo videoStreamTo) {
        if(lastAudioPts == 0) {
            return videoStreamTo;
        }
        // Example: with lastAudioPts 1000, a pts of 600 gives 1200 − 1000 = 200, so the frame is
        // early. It is queued, and the oldest queued frame is returned only if its delta is under
        // 100; otherwise nothing is returned. A pts of 200 gives −200, so the frame is late.
        // Queued frames are then polled until one lies within 100 either way. If the queue runs
        // out, the last polled frame is returned, or the late frame itself if nothing was queued.
        long delta = getDelta(videoStreamTo);
        if(delta  > MAX_DELTA) {
            videoStreamBuffer.offer(videoStreamTo);
            videoStreamTo = videoStreamBuffer.peek();
            if(videoStreamTo != null && getDelta(videoStreamTo) < MAX_DELTA) {
                return videoStreamBuffer.poll();
            }
            return null;
        } else if(delta < 0 && Math.abs(delta) > MAX_DELTA) {
            do {
                if(videoStreamBuffer.peek() == null) {
                    return videoStreamTo;
                }
                videoStreamTo = videoStreamBuffer.poll();
            } while(Math.abs(getDelta(videoStreamTo)) > MAX_DELTA);
            return videoStreamTo;
        }
        return videoStreamTo;
    }

    // Offset of the video frame from the last played audio, with the playback delay applied
    private long getDelta(StreamTo videoStream) {
        return (videoStream.getPts() + PROGRAM_DELAY) - lastAudioPts;
    }

    @Override
    public void addListener(VideoStreamListener videoStreamListener) {
        listeners.add(videoStreamListener);
    }

    @Override
    public void removeListener(VideoStreamListener videoStreamListener) {
        listeners.remove(videoStreamListener);
    }
}
