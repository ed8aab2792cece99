/*
 * Splits a recorded stream of framed RTP packets into one PTTVideoRecord per session id, then
 * stamps each record with its user, time range and record-number range. doAnaliseOne must be
 * called once per item in stream order, because the running index is each item's record number and
 * session ids get PTT sessions in order of first appearance. Per record it keeps the first video
 * and audio RTP times as offsets and derives processTime, a wall-clock estimate from the latest
 * packet. doFinish is called after the last item to close every record's end time and record
 * range.
 */
package com.norvivex.recorder.video;

import com.norvivex.recorder.data.PTTSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import norvivex.plugins.video_call.stream.input.payload_reader.RtpH264PayloadReader;
import norvivex.plugins.video_call.stream.input.payload_reader.RtpOpusPayloadReader;
import norvivex.plugins.video_call.stream.to.RtpPacket;
import norvivex.service.PacketDataStream;

public class TrackAnaliser {
    /**
     * Records in the order their session id first appeared.
     */
    private final List<PTTVideoRecord> pttVideoRecord = new ArrayList<>();
    /**
     * Working copy of the sessions, consumed from the front as new session ids appear.
     */
    private final List<PTTSession> pttTempInfo;
    private final List<PTTSession> pttInfo;
    /**
     * Session id to its record, so later packets of a session extend the same record.
     */
    private final Map<Long, PTTVideoRecord> currentPVRs;
    /**
     * Latest derived wall-clock time; it starts at the first session's begin time, or 0 with no
     * sessions, and dates records created after the sessions run out.
     */
    private Long processTime;
    private long index;
    /**
     * Set only when a payload type 96 packet arrives for a session that already has a record.
     */
    private volatile boolean videoDataExists;

    public TrackAnaliser(List<PTTSession> pttInfo) {
        super();
        this.pttInfo = pttInfo;
        this.pttTempInfo = new ArrayList<>();
        pttTempInfo.addAll(pttInfo);
        this.index = 0;
        this.currentPVRs = new HashMap<>();
        this.videoDataExists = false;
        this.processTime = (pttInfo != null && pttInfo.size() > 0) ? pttInfo.get(0).getBeginDate().getTime() : 0;

    }

    public List<PTTVideoRecord> getPttVideoRecord() {
        return pttVideoRecord;
    }

    public long getIndex() {
        return index;
    }

    public void doAnaliseOne(byte[] item) {
        // Counted before any check, so rejected items still take a record number and numbers match
        // item positions.
        index++;
        RtpPacket packet = null;
        int payloadType = 0;
        long sessionId = -1;
        if (item.length >= 6) {
            PacketDataStream packetDataStream = new PacketDataStream(item);
            packetDataStream.next();
            // The session id is read after the header step; the two longs after it are skipped
            // before the whole item is parsed as an RTP packet.
            sessionId = packetDataStream.readLong();
            packetDataStream.readLong();
            packetDataStream.readLong();

            packet = RtpPacket.parse(item, item.length);
            payloadType = packet != null ? packet.payloadType() : 0;
        }
        if (packet == null
                || sessionId < 0
                || payloadType != 96 && payloadType != 100) {
            return;
        }
        PTTVideoRecord currentPTTRec = currentPVRs.get(sessionId);
        if (currentPTTRec != null) {
            if (payloadType == 96) {
                videoDataExists = true;
                if (currentPTTRec.getVideoOfftime() != null) {
                    processTime = currentPTTRec.getTimeStart() + RtpH264PayloadReader.clockToMs(packet.timestamp()) - currentPTTRec.getVideoOfftime();
                }
            } else {
                if (currentPTTRec.getAudioOffTime() != null) {
                    processTime = currentPTTRec.getTimeStart() + RtpOpusPayloadReader.clockToMs(packet.timestamp()) - currentPTTRec.getAudioOffTime();
                }
            }
            // Each accepted packet moves the record's last record number forward to this item.
            currentPTTRec.setRecordNumberTo(index);
        }
        if (currentPTTRec == null) {
            if (pttTempInfo.size() > 0) {
                PTTSession pttSession = pttTempInfo.remove(0);
                // Walking backwards lets removal keep the remaining indexes valid; every later
                // session of the same user is dropped, so one user maps to at most one record.
                for (int i = pttTempInfo.size() - 1; i >= 0; i--) {
                    if (pttTempInfo.get(i).getUserId().intValue() == pttSession.getUserId().intValue()) {
                        pttTempInfo.remove(i);
                    }
                }
                currentPTTRec = new PTTVideoRecord(sessionId, pttSession.getUserId(), index, pttSession.getBeginDate().getTime(), pttSession.getEndDate().getTime());
            } else {
                // Once all sessions are used up, the record gets user -1 and starts at the last
                // derived time. It ends with the last session, or at its start when there is none.
                currentPTTRec = new PTTVideoRecord(sessionId, -1, index, processTime,
                        pttInfo.isEmpty() ? processTime : pttInfo.get(pttInfo.size() - 1).getEndDate().getTime());
            }
            currentPVRs.put(sessionId, currentPTTRec);
            pttVideoRecord.add(currentPTTRec);
        }
        if (payloadType == 96) {
            if (currentPTTRec.getVideoOfftime() == null) {
                currentPTTRec.setVideoOfftime(RtpH264PayloadReader.clockToMs(packet.timestamp()));
            }
            // Example: timeStart 1000 and first video time 5000 ms give offset 5000 and
            // processTime 1000; a later packet at 5400 ms gives 1400.
            processTime = currentPTTRec.getTimeStart() - currentPTTRec.getVideoOfftime() + RtpH264PayloadReader.clockToMs(packet.timestamp());
        } else {
            if (currentPTTRec.getAudioOffTime() == null) {
                currentPTTRec.setAudioOffTime(RtpOpusPayloadReader.clockToMs(packet.timestamp()));
            }
            processTime = currentPTTRec.getTimeStart() - currentPTTRec.getAudioOffTime() + RtpOpusPayloadReader.clockToMs(packet.timestamp());
        }
    }

    public void doFinish() {
        long endTime = 0;
        // endTime is the latest session end, or 0 when there are no sessions.
        if (pttInfo.size() > 0) {
            for (PTTSession pttSession : pttInfo) {
                endTime = Math.max(endTime, pttSession.getEndDate().getTime());
            }
        }
        for (PTTVideoRecord pvr : currentPVRs.values()) {
            // A record's end is only ever pushed later, and every record's range is closed at the
            // final item count.
            pvr.setTimeEnd(Math.max(pvr.getTimeEnd(), endTime));
            pvr.setRecordNumberTo(index);
        }
    }

    private boolean pttInfoExists(List<PTTSession> pttInfo, int userId) {
        return pttInfo.size() > 0 && pttInfo.get(0).getUserId().intValue() == userId;
    }

    private PTTVideoRecord getLastPtv(long sessionId) {
        return null;
    }

    public boolean isVideoDataExists() {
        return videoDataExists;
    }
}
