package com.norvivex.recorder.data;

import java.util.Date;

/**
 * A user's connection to the server; disconnected stays null while the user is connected.
 */
public class ConnectionChange {
    private Date connected;
    private Date disconnected;

    public Date getConnected() {
        return connected;
    }

    public void setConnected(Date connected) {
        this.connected = connected;
    }

    public Date getDisconnected() {
        return disconnected;
    }

    public void setDisconnected(Date disconnected) {
        this.disconnected = disconnected;
    }
}
