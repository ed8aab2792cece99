package com.norvivex.recorder.data;

import java.util.Date;

/**
 * One entry of the gate's journal.
 */
public class JournalRecord {
    private int id;
    private int serverId;
    private int userId;
    private String userName;
    private String type;
    private String subtype;
    private Date createdAt;
    private double gpsLat;
    private double gpsLon;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setGpsLat(double gpsLat) {
        this.gpsLat = gpsLat;
    }

    public void setGpsLon(double gpsLon) {
        this.gpsLon = gpsLon;
    }
}
