/*
 * Holds a time offset together with one packet's session id, ssrc, packet number and user name,
 * all read-only once built; the package-private constructor limits creation to this package.
 */
package com.norvivex.recorder.video;

public class TimeMapRecord {
    private long timeOffset;
    private long sessionId;
    private long ssrc;
    private long packetNumber;
    private String userName;

    TimeMapRecord(long timeOffset, long sessionId, long ssrc, long packetNumber, String userName )
    {
        this.timeOffset = timeOffset;
        this.sessionId = sessionId;
        this.ssrc = ssrc;
        this.packetNumber = packetNumber;
        this.userName = userName;
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public long getSessionId() {
        return sessionId;
    }

    public long getSsrc() {
        return ssrc;
    }

    public long getPacketNumber() {
        return packetNumber;
    }

    public String getUserName() {
        return userName;
    }
}
