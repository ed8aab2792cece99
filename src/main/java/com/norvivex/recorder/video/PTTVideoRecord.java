/*
 * Serializable description of one push-to-talk video record: its session, user, start and end
 * times, and the inclusive span of entry numbers it covers. recordNumberTo can be widened after
 * construction. PlayDataProvider matches entries against this span and takes the last record's end
 * number as the total length, and it subtracts the audio or video offset from decoded packet
 * times.
 */
package com.norvivex.recorder.video;

import java.io.Serializable;

public class PTTVideoRecord implements Serializable {
    private final long sessionId;
    private final int userId;
    private final long recordNumber;
    private final long timeStart;
    private long timeEnd;
    private long recordNumberTo;

    private Long audioOffTime;                  // время смещения аудио в пересечении
    private Long videoOfftime;                  // время смещения видео в пересечении

    public PTTVideoRecord(long sessionId, int userId, long recordNumber, long timeStart, long timeEnd) {
        this.sessionId = sessionId;
        this.userId = userId;
        this.recordNumber = recordNumber;
        // A new record covers only its own entry until setRecordNumberTo widens the span.
        this.recordNumberTo = recordNumber;
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
    }

    public long getSessionId() {
        return sessionId;
    }

    public long getRecordNumber() {
        return recordNumber;
    }

    public long getTimeStart() {
        return timeStart;
    }

    public long getTimeEnd() {
        return timeEnd;
    }

    public void setTimeEnd(long timeEnd) {
        this.timeEnd = timeEnd;
    }

    public int getUserId() {
        return userId;
    }

    public void setAudioOffTime(Long audioOffTime) {
        this.audioOffTime = audioOffTime;
    }

    public Long getAudioOffTime() {
        return audioOffTime;
    }

    public void setVideoOfftime(Long videoOfftime) {
        this.videoOfftime = videoOfftime;
    }

    public Long getVideoOfftime() {
        return videoOfftime;
    }

    public long getRecordNumberTo() {
        return recordNumberTo;
    }

    public void setRecordNumberTo(long recordNumberTo) {
        this.recordNumberTo = recordNumberTo;
    }
}
