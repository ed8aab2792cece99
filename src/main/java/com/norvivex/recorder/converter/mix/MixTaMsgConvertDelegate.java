/*
 * Converts a stream of recorded media chunks into one video file. saveToFile parses each chunk's
 * header and RTP packet and routes payload type 96 to an H.264 reader and 100 to an Opus reader;
 * those readers hand decoded output back through accept. Video frames are tiled by CompositeImage
 * and written with audio through VideoToFileConsumer. When records are supplied, timestamps are
 * rebased onto one timeline starting at the first matched record, packets past a record's end are
 * dropped, and gaps are filled with repeated frames and silence.
 */
package com.norvivex.recorder.converter.mix;

import com.norvivex.recorder.converter.AsyncRtpH264PayloadReader;
import com.norvivex.recorder.converter.AsyncRtpOpusPayloadReader;
import com.norvivex.recorder.converter.ITaMsgConvertDelegate;
import com.norvivex.recorder.converter.VideoToFileConsumer;
import com.norvivex.recorder.video.PTTVideoRecord;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import javafx.util.Pair;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bytedeco.javacv.FrameGrabber;

import norvivex.Globals;
import norvivex.plugins.video_call.stream.input.payload_reader.PayloadReader;
import norvivex.plugins.video_call.stream.to.RtpPacket;
import norvivex.plugins.video_call.stream.to.StreamTo;
import norvivex.plugins.video_call.stream.to.StreamType;
import norvivex.service.PacketDataStream;

public class MixTaMsgConvertDelegate implements ITaMsgConvertDelegate
{
    private static final Logger LOGGER = Logger.getLogger(MixTaMsgConvertDelegate.class.getName());

    /**
     * Gaps longer than this between consecutive packets of one type are filled.
     */
    private static final long BLANK_THRESHOLD_MS = 500L;

    /**
     * Last written timestamps in milliseconds on the output timeline; starting at 0 means a first
     * packet later than 500 ms triggers a fill from the start.
     */
    private long lastVideoTsMs = 0;
    private long lastAudioTsMs = 0;

    private CompositeImage compositeImage;
    private VideoToFileConsumer delegate;
    private boolean ptv;
    /**
     * Set on a processing failure; afterwards remaining chunks and decoded output are ignored.
     */
    private boolean stop = false;

    private Consumer<Exception> resConsumer;

    private int processedChunkCount = 0;
    private long chunkCount;
    private Consumer<Double> onProgressConsumer;

    private List<PTTVideoRecord> pvrs;
    /**
     * Start of the first matched record and origin of the output timeline; -1 until a decoded
     * packet matches a record.
     */
    private long timeStart = -1;

    /**
     * Count of chunks handled so far, used as the sequence number that getPvr matches against
     * record number ranges.
     */
    private long currentSequence = 0;
    private Map<PTTVideoRecord, Long> firstTsMsMap = new HashMap<>();

    private List<Pair<Long, Long>> blanks = new ArrayList<>();
    /**
     * Frame repeated over video gaps: a blank output-sized image until the first render, then the
     * latest composite.
     */
    private BufferedImage emptyFrame;

    @Override
    public void saveToFile(
            Stream<byte[]> stream,
            long chunkCount,
            String fileName,
            Stream<PTTVideoRecord> pvrStream,
            float factor,
            Consumer<Double> onProgressConsumer,
            Consumer<Exception> resConsumer) throws Exception
    {
        this.onProgressConsumer = onProgressConsumer;
        this.chunkCount = chunkCount;
        this.resConsumer = resConsumer;
        // Supplying records turns on record-aware mode; without it timestamps pass through
        // unchanged and no gaps are filled.
        this.ptv = pvrStream != null;

        final PayloadReader h264PayloadReader = new AsyncRtpH264PayloadReader();
        final PayloadReader opusPayloadReader = new AsyncRtpOpusPayloadReader();

        h264PayloadReader.setConsumer(this);
        opusPayloadReader.setConsumer(this);

        this.pvrs = pvrStream == null ? null : pvrStream.collect(Collectors.toList());

        this.compositeImage = new CompositeImage(factor);
        onProgressConsumer.accept(0.0);

        final BufferedImage render = compositeImage.render();

        this.delegate =
                new VideoToFileConsumer(
                        fileName,
                        render.getWidth(),
                        render.getHeight(),
                        !ptv,
                        pvrs == null ? 2 : pvrs.size());

        // Starts at -1 and is incremented before use, so the first parsed chunk gets index 0; null
        // chunks leave it unchanged and are not counted as progress.
        final AtomicLong index = new AtomicLong(-1);

        stream.limit(chunkCount).forEach(mediaData -> {
            LOGGER.config(String.format("iteration % 4d   ", index.get()));

            if (mediaData == null) return;

            int payloadType;
            long sessionId;
            RtpPacket packet;

            index.incrementAndGet();

            try
            {
                // After stop, remaining chunks are skipped without counting progress.
                if (stop) return;

                payloadType = 0;
                sessionId = -1;
                packet = null;

                // Chunks shorter than 6 bytes are not parsed, leave packet null and are counted as
                // skipped.
                if (mediaData.length >= 6)
                {
                    final PacketDataStream packetDataStream = new PacketDataStream(mediaData);

                    // After advancing once, the first long is the session id; the next two are
                    // read and discarded.
                    packetDataStream.next();
                    sessionId = packetDataStream.readLong();
                    packetDataStream.readLong();
                    packetDataStream.readLong();

                    packet = RtpPacket.parse(mediaData, mediaData.length);
                }

                // accept(null) counts the chunk as processed without producing output.
                if (packet == null)
                {
                    accept(null);

                    return;
                }

                payloadType = packet.payloadType();

                // Only payload types 96 (video) and 100 (audio) with a non-negative session id
                // reach a reader.
                if (sessionId < 0 || (payloadType != 96 && payloadType != 100))
                {
                    accept(null);

                    return;
                }

                final boolean isVideo = payloadType == 96;
                final PayloadReader payloadReader = isVideo ? h264PayloadReader : opusPayloadReader;

                payloadReader.consume(sessionId, index.longValue(), mediaData, mediaData.length);
            }
            catch (Exception e)
            {
                LOGGER.warning(ExceptionUtils.getStackTrace(e));

                if (resConsumer != null)
                    resConsumer.accept(e);

                accept(null);
            }
        });

        finish();
    }

    /**
     * Returns the first record with the same session id whose record number range, inclusive at
     * both ends, contains sequence; null when no records were given or none matches.
     */
    private PTTVideoRecord getPvr(long sessionId, long sequence)
    {
        if (pvrs == null) return null;

        for (PTTVideoRecord pvr : pvrs)
        {
            if (pvr.getSessionId() == sessionId &&
                pvr.getRecordNumber() <= sequence &&
                pvr.getRecordNumberTo() >= sequence)
            {
                return pvr;
            }
        }

        return null;
    }

    @Override
    public void saveToFile(
            Stream<byte[]> stream,
            long chunkCount,
            String fileNameBase,
            Consumer<Double> onProgressConsumer) throws Exception
    {
        // Runs without records or a result consumer at scale 1.0, so the output is 1920x1080.
        saveToFile(stream, chunkCount, fileNameBase, null, 1.0f, onProgressConsumer, null);
    }

    @Override
    public void accept(StreamTo streamTo)
    {
        if (stop) return;
        if (streamTo == null)
        {
            onChunkProcessed();

            return;
        }


        processDecodedData(streamTo, currentSequence);
    }

    /**
     * Maps the decoded item's pts onto the output timeline and writes it. Every path, including
     * ignored packets, early returns and failures, runs the finally block and so counts exactly
     * one chunk.
     */
    private void processDecodedData(StreamTo streamTo, long currentSequence)
    {
        try
        {
            // getPts is treated as milliseconds and converted to clock ticks: 48 per ms for audio,
            // 90 per ms for video.
            long ts = toPts(streamTo.getPts(), streamTo.getType());
            final long ssrc = streamTo.getSsrc();

            if (this.emptyFrame == null)
                this.emptyFrame = compositeImage.getEmptyFrame();

            if (ptv)
            {
                final PTTVideoRecord pvr = getPvr(streamTo.getSessionId(), currentSequence);

                if (pvr == null)
                {
                    LOGGER.info(String.format(
                            "ignoring packet: no pvr session id: %d; sequence: %d; type: %s",
                            streamTo.getSessionId(),
                            currentSequence,
                            streamTo.getType().toString()));
                    return;
                }

                // timeStart must be set before getBlanks, which uses it as the left boundary for
                // the first record.
                if (timeStart == -1)
                {
                    timeStart = pvr.getTimeStart();
                    this.blanks = getBlanks();
                }

                final Long firstTsMs;

                // The first pts from a record, whether audio or video arrives first, becomes that
                // record's origin for both types.
                if (!firstTsMsMap.containsKey(pvr))
                {
                    firstTsMs = streamTo.getPts();
                    firstTsMsMap.put(pvr, firstTsMs);

                    // emptyFrame filling
                    final int i = pvrs.indexOf(pvr);

                    // When a record other than the first in the list starts, a precomputed gap
                    // running exactly from the previous record's end to this record's start is
                    // filled, shifted relative to timeStart.
                    if (i != 0)
                    {
                        final PTTVideoRecord prevPvt = pvrs.get(i - 1);
                        final List<Pair<Long, Long>> collect = blanks.stream()
                                .filter(blank ->
                                        blank.getKey() == prevPvt.getTimeEnd() &&
                                        blank.getValue() == pvr.getTimeStart()
                                ).collect(Collectors.toList());

                        if (!collect.isEmpty())
                        {
                            final Pair<Long, Long> blank = collect.get(0);
                            final Pair<Long, Long> relBlank =
                                    new Pair<>(blank.getKey() - timeStart, blank.getValue() - timeStart);

                            fillRangeWithVideoFrame(emptyFrame, relBlank);
                            fillRangeWithBlankAudio(relBlank);
                        }
                    }
                }
                else
                {
                    firstTsMs = firstTsMsMap.get(pvr);
                }

                // Example: record start 10000 ms, timeStart 8000, first pts 5000 and video pts
                // 5300 give (5300-5000)*90 + 2000*90 = 207000 ticks, which is 2300 ms.
                ts -= toPts(firstTsMs, streamTo.getType());

                final long delayMs = pvr.getTimeStart() - timeStart;

                ts += toPts(delayMs, streamTo.getType());

                // Packets later than the record's end, measured from timeStart, are dropped.
                if (ts > toPts(pvr.getTimeEnd() - timeStart, streamTo.getType()))
                {
                    LOGGER.info(String.format(
                            "ignoring packet: timing is after ptt off: %d; sequence: %d; type: %s",
                            streamTo.getSessionId(),
                            currentSequence,
                            streamTo.getType().toString()));
                    return;
                }
            }

            final long finalTs = ts;

            switch (streamTo.getType())
            {
                case AUDIO:
                    if (this.ptv)
                    {
                        // Ticks back to ms; a jump of more than 500 ms, e.g. from 1000 to 2000, is
                        // filled with silence over that range. The last timestamp is updated even
                        // when the new one is earlier.
                        final long tsMs = finalTs / 48;

                        if (tsMs > lastAudioTsMs)
                        {
                            if (tsMs - lastAudioTsMs > BLANK_THRESHOLD_MS)
                            {
                                final Pair<Long, Long> blank = new Pair<>(lastAudioTsMs, tsMs);

                                fillRangeWithBlankAudio(blank);
                            }
                        }

                        lastAudioTsMs = tsMs;
                    }

                    delegate.onOpusAudioData(streamTo.getBuffer(), finalTs, ssrc);

                    break;
                case VIDEO:
                    if (this.ptv)
                    {
                        // Same rule as audio, but the gap repeats emptyFrame.
                        final long tsMs = finalTs / 90;

                        if (tsMs > lastVideoTsMs)
                        {
                            if (tsMs - lastVideoTsMs > BLANK_THRESHOLD_MS)
                            {
                                final Pair<Long, Long> blank = new Pair<>(lastVideoTsMs, tsMs);

                                fillRangeWithVideoFrame(emptyFrame, blank);
                            }
                        }

                        lastVideoTsMs = tsMs;
                    }

                    // The new frame replaces this source's previous one and the whole grid is
                    // re-rendered, so each video frame from any source yields one composite output
                    // frame.
                    this.compositeImage.consume(ssrc, streamTo.getBufferAsImage());

                    final BufferedImage render = this.compositeImage.render();

                    this.delegate.onVideoData(render, finalTs, ssrc);

                    // Kept so the next video gap repeats the latest composite.
                    this.emptyFrame = render;

                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            // A failure here stops all further processing, unlike a parse failure in saveToFile.
            this.stop = true;

            if (resConsumer != null)
                resConsumer.accept(e);

            com.norvivex.recorder.Globals.NOTIFICATION_MANAGER.error(
                    Globals.mBundle.getString("failed_video_save"),
                    e.getMessage());

            return;
        }
        finally
        {
            onChunkProcessed();
        }
    }

    /**
     * Milliseconds to clock ticks: 500 ms is 24000 audio ticks or 45000 video ticks.
     */
    private long toPts(long tsMs, StreamType mediaType)
    {
        return mediaType.equals(StreamType.AUDIO) ? tsMs * 48000 / 1000 : tsMs * 90000 / 1000;
    }

    /**
     * Progress is processed chunks over chunkCount; the sequence advances with it.
     */
    private void onChunkProcessed()
    {
        processedChunkCount++;

        onProgressConsumer.accept((double) processedChunkCount / (double) chunkCount);

        currentSequence += 1;
    }

    /**
     * Lists gaps between consecutive records: the left boundary is timeStart for the first record
     * and the previous record's end otherwise, and a gap is added only when the record starts
     * later. Records at 0-1000 and 3000-5000 ms with timeStart 0 give one gap, 1000 to 3000.
     * Called only after a record matched, so pvrs is not empty.
     */
    private List<Pair<Long, Long>> getBlanks() throws Exception
    {
        final long timeEnd = pvrs.get(pvrs.size() - 1).getTimeEnd();
        final ArrayList<Pair<Long, Long>> res = new ArrayList<>();

        for (int i = 0; i < pvrs.size(); i++)
        {
            final PTTVideoRecord pvr = pvrs.get(i);

            // range exists
            for (int j = 0; j < res.size(); j++)
            {
                final Pair<Long, Long> occupiedRange = res.get(j);
                final boolean cond1 =
                        (occupiedRange.getKey() > pvr.getTimeStart() && occupiedRange.getKey() < pvr.getTimeStart());

                if (cond1 || (occupiedRange.getValue() < pvr.getTimeEnd() &&
                    occupiedRange.getValue() > pvr.getTimeEnd()))
                {
                    res.set(
                            i,
                            new Pair<>(
                                    Math.min(occupiedRange.getKey(), pvr.getTimeStart()),
                                    Math.max(occupiedRange.getValue(), pvr.getTimeEnd())));
                }
            }

            final long leftBoundary = i == 0 ? timeStart : pvrs.get(i - 1).getTimeEnd();

            final long blankLength = pvr.getTimeStart() - leftBoundary;
            final boolean end = i == pvrs.size() - 1;

            if (blankLength > 0)
                res.add(new Pair<>(leftBoundary, pvr.getTimeStart()));

            if (end && pvr.getTimeEnd() != timeEnd)
                res.add(new Pair<>(pvr.getTimeEnd(), timeEnd));
        }

        return res;
    }

    /**
     * Closes the output through the delegate, then reports null to the result consumer once that
     * returns.
     */
    private void finish() throws Exception
    {
        this.delegate.finish();

        if (resConsumer != null)
            resConsumer.accept(null);
    }

    /**
     * Writes zeroed 5760-byte audio buffers from the range start in 1/15 s steps of 3200 audio
     * ticks; the count is the range length over the step, floored. A 0 to 2300 ms range is 110400
     * ticks, giving 34 buffers.
     */
    private void fillRangeWithBlankAudio(Pair<Long, Long> blank) throws FrameGrabber.Exception
    {
        final long frameRate = 15;
        final long stepPts = 48000 / frameRate;
        final Long leftBoundary = toPts(blank.getKey(), StreamType.AUDIO);
        final Long rightBoundary = toPts(blank.getValue(), StreamType.AUDIO);
        final long rangePts = rightBoundary - leftBoundary;
        final List<Long> ptsList = LongStream
                .iterate(toPts(blank.getKey(), StreamType.AUDIO), operand -> operand + stepPts)
                .limit(rangePts / stepPts)
                .boxed()
                .collect(Collectors.toList());

        for (Long pts : ptsList)
        {
            LOGGER.info(String.format("Blank SOUND at ts %d", pts));

            this.delegate.onRawAudioData(new byte[5760], pts, 0L); // 1/15 sec
        }
    }

    /**
     * Writes emptyFrame from the range start in 1/15 s steps of 6000 video ticks, floored as for
     * audio: 1000 to 2000 ms is 90000 ticks and 15 frames. A range ending before its start gives a
     * negative limit, which LongStream.limit rejects; that IllegalArgumentException is logged and
     * nothing is written.
     */
    private void fillRangeWithVideoFrame(BufferedImage emptyFrame, Pair<Long, Long> blank) throws IOException
    {
        final long frameRate = 15;
        final long stepPts = 90000 / frameRate;
        final Long leftBoundary = toPts(blank.getKey(), StreamType.VIDEO);
        final Long rightBoundary = toPts(blank.getValue(), StreamType.VIDEO);
        final long rangePts = rightBoundary - leftBoundary;

        try
        {
            final List<Long> ptsList = LongStream
                    .iterate(toPts(blank.getKey(), StreamType.VIDEO), operand -> operand + stepPts)
                    .limit(rangePts / stepPts)
                    .boxed()
                    .collect(Collectors.toList());

            for (Long pts : ptsList)
            {
                LOGGER.info(String.format("Blank VIDEO at ts %d", pts));

                this.delegate.onVideoData(emptyFrame, pts, 0L); // 1/15 sec
            }
        }
        catch (IllegalArgumentException e)
        {
            LOGGER.warning(ExceptionUtils.getStackTrace(e));
        }
    }
}
