/*
 * Data holder for one user: a name, server and user ids, a current GPS position, and four
 * histories of positions, channel changes, name changes and connection changes. The four-list
 * constructor fills only the histories, and every other field keeps its default until a setter is
 * called. Two pairs of getters return the same list: getConnectionList and getConnectionDateList
 * share connectionDateList, and getNameList and getNameChangeList share nameChangeList.
 */
package com.norvivex.recorder.data;

import java.util.List;

public class User {
    private String name;
    /**
     * Boxed Long, so it stays null until set, unlike userId, which starts at 0.
     */
    private Long serverId;
    private int userId;
    /**
     * Kept apart from gpsPositionList; nothing in this class keeps it equal to any entry of that
     * list.
     */
    private GpsPosition gpsPosition;
    private List<ConnectionChange> connectionDateList;
    private List<NameChange> nameChangeList;
    private List<ChannelChange> channelChangeList;
    private List<GpsPosition> gpsPositionList;

    /**
     * Leaves every list null, so the list getters return null until the matching setters are
     * called.
     */
    public User() {
    }

    /**
     * Stores the given list references directly, so later changes the caller makes to those lists
     * are visible through this object. The name, serverId and gpsPosition fields stay unset.
     */
    public User(List<GpsPosition> positions, List<ChannelChange> channels, List<NameChange> names, List<ConnectionChange> connections) {
        gpsPositionList = positions;
        channelChangeList = channels;
        nameChangeList = names;
        connectionDateList = connections;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public GpsPosition getGpsPosition() {
        return gpsPosition;
    }

    public void setGpsPosition(GpsPosition gpsPosition) {
        this.gpsPosition = gpsPosition;
    }

    /**
     * Same list as getConnectionDateList.
     */
    public List<ConnectionChange> getConnectionList() { return connectionDateList; }

    public List<NameChange> getNameList() {
        return nameChangeList;
    }

    public List<ChannelChange> getChannelChangeList() {
        return channelChangeList;
    }

    public void setChannelChangeList(List<ChannelChange> channelChangeList) {
        this.channelChangeList = channelChangeList;
    }

    public List<GpsPosition> getGpsPositionList() {
        return gpsPositionList;
    }

    public void setGpsPositionList(List<GpsPosition> gpsPositionList) {
        this.gpsPositionList = gpsPositionList;
    }

    public List<ConnectionChange> getConnectionDateList() {
        return connectionDateList;
    }

    public void setConnectionDateList(List<ConnectionChange> connectionDateList) {
        this.connectionDateList = connectionDateList;
    }

    public List<NameChange> getNameChangeList() {
        return nameChangeList;
    }

    public void setNameChangeList(List<NameChange> nameChangeList) {
        this.nameChangeList = nameChangeList;
    }

}
