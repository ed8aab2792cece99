package com.norvivex.recorder.network.data;

/**
 * Narrows an emergency request to one server and the emergencies a user raised.
 */
public class EmergencyCallFilter extends DataFilter {
    private Integer senderId;

    public Integer getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }
}
