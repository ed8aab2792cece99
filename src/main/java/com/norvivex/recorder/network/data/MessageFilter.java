package com.norvivex.recorder.network.data;

/**
 * Narrows a message request to one server and the messages a user sent or received.
 */
public class MessageFilter extends DataFilter {
    private Integer senderOrUserId;

    public Integer getSenderOrUserId() {
        return senderOrUserId;
    }

    public void setSenderOrUserId(int senderOrUserId) {
        this.senderOrUserId = senderOrUserId;
    }
}
