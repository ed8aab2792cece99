package com.norvivex.recorder.kenwood_server.model;

/**
 * One call record of the record server, as RecordAdapter reads it from "call_records". Times are
 * epoch milliseconds and the duration is in milliseconds.
 */
public class Record {
    private int id;
    private int sourceId;
    private int destinationId;
    private int callType;
    private boolean emergency;
    private String updateTime;
    private long beginTime;
    private long endTime;
    private long duration;
    private RecordStatus status;

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public int getSourceId() { return sourceId; }

    public void setSourceId(int sourceId) { this.sourceId = sourceId; }

    public int getDestinationId() { return destinationId; }

    public void setDestinationId(int destinationId) { this.destinationId = destinationId; }

    public int getCallType() { return callType; }

    public void setCallType(int callType) { this.callType = callType; }

    public boolean isEmergency() { return emergency; }

    public void setEmergency(boolean emergency) { this.emergency = emergency; }

    public String getUpdateTime() { return updateTime; }

    public void setUpdateTime(String updateTime) { this.updateTime = updateTime; }

    public long getBeginTime() { return beginTime; }

    public void setBeginTime(long beginTime) { this.beginTime = beginTime; }

    public long getEndTime() { return endTime; }

    public void setEndTime(long endTime) { this.endTime = endTime; }

    public long getDuration() { return duration; }

    public void setDuration(long duration) { this.duration = duration; }

    public RecordStatus getStatus() { return status; }

    public void setStatus(RecordStatus status) { this.status = status; }
}
