/*
 * Plays back a recorded call by pacing decoded frames against a playback clock. A
 * DecodeStreamThread reads packets from the PlayDataProvider and feeds them through the H264 and
 * Opus payload readers, which hand each decoded StreamTo to addPacket and so into streamBuffer. A
 * single scheduled task runs every ITERATION_PERIOD ms. Each run releases the buffered frames
 * whose timeline time has been reached: images go to the view and audio to the audio engine. It
 * then advances actualPlayingTime and reports progress through onTimePlayed. startPlay seeks and
 * starts the task, and stopPlay shuts it down for a stop or a pause.
 */
package com.norvivex.recorder.video;

import com.norvivex.recorder.data.Call;
import com.norvivex.recorder.data.PTTSession;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import norvivex.audio.AudioEngine;
import norvivex.plugins.record.audio.sample.AudioSample;
import norvivex.plugins.record.audio.sample.AudioSampleState;
import norvivex.plugins.video_call.stream.input.payload_reader.PayloadReader;
import norvivex.plugins.video_call.stream.input.payload_reader.RtpH264PayloadReader;
import norvivex.plugins.video_call.stream.input.payload_reader.RtpOpusPayloadReader;
import norvivex.plugins.video_call.stream.to.StreamTo;
import norvivex.plugins.video_call.stream.to.StreamType;

/**
 * Video Player Manager
 */
public class VideoPlayerManager {

    public static final long PERMIT_LAGGING = 100;// ms
    public static final long PERMIT_LAGGING_PTT = 300;// ms
    public static final long PERMIT_ADVANCING = 50;// ms
    /**
     * Both the scheduling period and the step added to the playback clock on each run, so the
     * clock advances 40 ms per run.
     */
    public static final long ITERATION_PERIOD = 40;//ms
    private ScheduledExecutorService executor = null;
    private final Dimension dimension = new Dimension(640, 480);
    private VideoPlayerScreen videoView;
    private AudioSample audioSample;
    private AudioEngine audioEngine;
    private BiConsumer<Long, Long> onTimePlayed;
    /**
     * Written by the decode thread and drained by the playback task; its iterators work on a
     * snapshot, so removing frames while iterating does not throw.
     */
    private List<StreamTo> streamBuffer = new CopyOnWriteArrayList<>();
    /**
     * Sequence number passed with each audio frame, increasing by one per frame sent.
     */
    private int audioSeq;
    /**
     * Only audio with this ssrc is played, except for PTV_CALL calls where all audio is played.
     */
    private long audioStreamSsrc;
    private DecodeStreamThread videoPlayerThread;
    private final PayloadReader h264PayloadReader = new RtpH264PayloadReader();
    private final PayloadReader opusPayloadReader = new RtpOpusPayloadReader();
    private volatile long actualPlayingTime;
    private volatile long totalTrackLength;

    public VideoPlayerManager(VideoPlayerScreen videoView,
                              AudioEngine audioEngine,
                              BiConsumer<Long, Long> onTimePlayed) {
        this.videoView = videoView;
        this.audioEngine = audioEngine;
        this.onTimePlayed = onTimePlayed;
        // Both readers deliver their decoded output to the same buffer.
        h264PayloadReader.setConsumer(this::addPacket);
        opusPayloadReader.setConsumer(this::addPacket);


    }

    public void addPacket(StreamTo streamTo) {
        this.streamBuffer.add(streamTo);
    }

    public void startPlay(PlayDataProvider dataProvider) {
        this.audioSample = dataProvider.getAudioSample();
        final List<PTTVideoRecord> listPVR = dataProvider.getListPVR();

        if (videoPlayerThread != null && videoPlayerThread.isAlive()) {
            videoPlayerThread.interrupt();
        }
        videoPlayerThread = null;

        // When an executor is still held, the call only shuts it down and returns; playback starts
        // on the next call.
        if (executor != null) {
            if (!executor.isTerminated()) {
                executor.shutdown();
            }
            executor = null;
            return;
        }
        streamBuffer.clear();
        audioEngine.playSample(null);
        this.totalTrackLength = getTrackLength(listPVR, dataProvider.getPttInfo());
        // The play position as a fraction of the packet count is turned into a timeline time,
        // which also repositions the provider. The clock starts one period early because each run
        // adds the period at its end. Example: a sought time of 3000 runs the first tick at 2960,
        // and the clock then reads 3000.
        this.actualPlayingTime = recorNumberToTime(dataProvider, (double) audioSample.getPlayPositon() / dataProvider.size(), listPVR)
                - ITERATION_PERIOD;
        // A sought time of 0 means the track starts from the beginning, so the stored position is
        // reset too.
        if (actualPlayingTime + ITERATION_PERIOD == 0) {
            this.audioSample.setPlayPositon(0);
        }
        this.executor = Executors.newScheduledThreadPool(1);
        // Last record used per session, the fallback for frames whose record number lies outside
        // every record's range.
        Map<Long, PTTVideoRecord> currentPVR = new HashMap<>();
        audioSample.setState(AudioSampleState.Playing);
        executor.scheduleAtFixedRate(
                () -> {
                    try {
                        StreamTo streamTo =
                                streamBuffer.size() > 0 ? streamBuffer.get(0) : null;

                        // Playback ends once the clock is past the track end with nothing
                        // buffered, or 20 s past the end regardless of what is left.
                        if (actualPlayingTime > totalTrackLength && streamBuffer.size() < 1
                                || actualPlayingTime > totalTrackLength + 20000) {
                            stopPlay(false);
                        } else if (streamTo != null) {
                            Iterator<StreamTo> iterator = streamBuffer.iterator();

                            while (iterator.hasNext()) {
                                streamTo = iterator.next();

                                PTTVideoRecord pvr = getPVR(listPVR, streamTo);
                                PTTVideoRecord pttVideORecord = currentPVR.get(streamTo.getSessionId());
                                // A frame is dropped only when neither the record-number lookup
                                // nor the session's previous record can place it.
                                if (pvr == null) {
                                    if (pttVideORecord == null) {
                                        streamBuffer.remove(streamTo);
                                        continue;
                                    }
                                    pvr = pttVideORecord;
                                }
                                if (pttVideORecord != pvr) {
                                    currentPVR.put(streamTo.getSessionId(), pvr);
                                }
                                long frameTime = streamTo.getPurePts();
                                if (streamTo.getType() == StreamType.VIDEO) {
                                    long offset = pvr.getVideoOfftime() != null ? pvr.getVideoOfftime() : 0;
                                    frameTime = RtpH264PayloadReader.clockToMs(streamTo.getPurePts()) - offset;
                                    if (frameTime < 0) {
                                        // timestamp wrapped past 32 bits
                                        frameTime = (RtpH264PayloadReader.clockToMs(streamTo.getPurePts() + Integer.MAX_VALUE + Integer.MAX_VALUE + 2)) - offset;
                                    }
                                } else if (streamTo.getType() == StreamType.AUDIO) {
                                    long offset = pvr.getAudioOffTime() != null ? pvr.getAudioOffTime() : 0;
                                    frameTime = RtpOpusPayloadReader.clockToMs(streamTo.getPurePts()) - offset;
                                    if (frameTime < 0) {
                                        // The same correction as the video branch, on the Opus
                                        // clock.
                                        frameTime = (RtpOpusPayloadReader.clockToMs(streamTo.getPurePts() + Integer.MAX_VALUE + Integer.MAX_VALUE + 2)) - offset;
                                    }
                                }
                                // Frame time is the record's start plus the time since that
                                // record's first packet of the same type.
                                frameTime = frameTime + pvr.getTimeStart();

                                // Times are compared relative to the first record's start.
                                // Example: first start 1000, record start 1500, offset 5000 and
                                // frame at 5400 ms give 1900, which is due once the clock reaches
                                // 900. Frames not yet due stay for later runs.
                                if (actualPlayingTime >= frameTime - listPVR.get(0).getTimeStart()) {
                                    if (!streamBuffer.isEmpty()) {
                                        streamBuffer.remove(streamTo);
                                    }

                                    if (streamTo.getType() == StreamType.VIDEO) {
                                        BufferedImage image = streamTo.getBufferAsImage();
                                        if (image != null) {
                                            videoView.pushVideoStream(streamTo.getSsrc(), image);
                                        }
                                    } else if (streamTo.getType() == StreamType.AUDIO) {
                                        if (streamTo.getSsrc() == audioStreamSsrc
                                                || this.audioSample.getCallType() == Call.TYPE.PTV_CALL) {
                                            audioEngine.addFrameToBuffer(1, streamTo.getBuffer().array(), audioSeq++);
                                        }
                                    }
                                }
                            }
                        }
                        this.actualPlayingTime += ITERATION_PERIOD;
                        if (onTimePlayed != null) {
                            onTimePlayed.accept(this.actualPlayingTime, this.totalTrackLength);
                        }
                        // The decoder is restarted only when it has stopped and fewer than 80
                        // frames are buffered, so the buffer is refilled in batches.
                        if ((videoPlayerThread == null || !videoPlayerThread.isAlive()) && getBufferSize() < 80) {
                            videoPlayerThread = new DecodeStreamThread(
                                    dataProvider,
                                    this.audioSample,
                                    h264PayloadReader,
                                    opusPayloadReader,
                                    this::addPacket
                            );
                            videoPlayerThread.start();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Any failure during a run ends playback as a full stop, not a pause.
                        stopPlay(false);
                    }
                },
                0, ITERATION_PERIOD, TimeUnit.MILLISECONDS
        );
    }

    private long getTrackLength(List<PTTVideoRecord> listPVR, List<PTTSession> pttInfo) {
        long result = 0;
        // Length is the latest record end minus the first record's start, or 0 with no records.
        if (listPVR.size() > 0) {
            long start = listPVR.get(0).getTimeStart();
            for (PTTVideoRecord pttVideORecord : listPVR) {
                result = Math.max(result, pttVideORecord.getTimeEnd() - start);
            }
        }
        return result;
    }

    /**
     * Returns the first record of the frame's session whose record-number range includes the
     * frame's record number, or null.
     */
    private PTTVideoRecord getPVR(List<PTTVideoRecord> listPVR, StreamTo frame) {
        for (PTTVideoRecord pttVideORecord : listPVR) {
            if (pttVideORecord.getRecordNumber() <= frame.getRecordNumber()
                    && pttVideORecord.getRecordNumberTo() >= frame.getRecordNumber()
                    && pttVideORecord.getSessionId()== frame.getSessionId()) {
                return pttVideORecord;
            }
        }
        return null;
    }


    private long recorNumberToTime(PlayDataProvider playDataProvider, double playPositon, List<PTTVideoRecord> listPVR) {
        if (listPVR.size() == 0) {
            return 0;
        }
        long lastDataNumber = playDataProvider.size() - 1;
        long startTime = listPVR.get(0).getTimeStart();
        // Target time is the same fraction of the span from the first record's start to the last
        // record's end.
        long toTime = (long) (((listPVR.get(listPVR.size() - 1).getTimeEnd() - listPVR.get(0).getTimeStart()) * playPositon));


        long pos = (long) (playDataProvider.size() * playPositon);
        long posTime = -1;
        // Starts at the same fraction of the packet count and moves forward past packets whose
        // time is negative.
        while (posTime < 0 && pos <= lastDataNumber) {
            posTime = playDataProvider.getPacketTime((int) pos++, startTime);
        }
        // The scan then moves toward the target, forward or back, keeping only non-negative times;
        // pos stays one past the last packet read, so the backward step reads pos - 1 after
        // decrementing.
        if (posTime < toTime) {
            while (posTime < toTime && pos <= lastDataNumber) {
                long l = playDataProvider.getPacketTime((int) pos++, startTime);
                if (l >= 0) {
                    posTime = l;
                }
            }
        } else {
            while (posTime > toTime && pos > 1) {
                long l = playDataProvider.getPacketTime((int) (--pos - 1), startTime);
                if (l >= 0) {
                    posTime = l;
                }
            }
        }

        // The decoder resumes from the packet where the scan stopped.
        playDataProvider.setPlayPosition(pos);
        return posTime;

    }

    public int getBufferSize() {
        return streamBuffer.size();
    }

    public void stopPlay(boolean pause) {
        // Shutting down from inside the running task lets that run finish, and no later periodic
        // run starts.
        if (executor != null && !executor.isTerminated()) {

            executor.shutdown();
            final boolean stopPlay = !pause;
            if (stopPlay) {
                this.audioSample.setState(AudioSampleState.Downloaded);
                this.audioSample.setPlayPositon(0);
            } else {
                // A pause moves the stored position back by 80, clamped at 0, and keeps the
                // Playing state.
                this.audioSample.setPlayPositon(this.audioSample.getPlayPositon() > 80 ? this.audioSample.getPlayPositon() - 80 : 0);
            }
            this.audioSample.getOnChange().run();

            audioEngine.playSample(null);
            streamBuffer.clear();
        }
        // Cleared in every case, so the next startPlay starts a new executor.
        executor = null;
    }

    public long getActualPlayingTime() {
        return actualPlayingTime;
    }

    public long getTotalTrackLength() {
        return totalTrackLength;
    }

    public void onSelectionChanged(Long ssrc) {
        audioStreamSsrc = ssrc;
    }
}
