package com.norvivex.recorder.network.data;

/**
 * Narrows a request to one server and, when set, one user. Unset values are not sent.
 */
public class DataFilter {
    private Integer serverId;
    private Integer userId;

    public Integer getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
