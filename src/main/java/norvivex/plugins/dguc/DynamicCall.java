package norvivex.plugins.dguc;

import java.util.List;

/**
 * A dynamic group call, kept as JSON in the "dynamic_call_config" value of its temporary channel.
 * The channel id is not read from the JSON but set from the channel holding it.
 */
public class DynamicCall {
    private String callId;
    private int creatorId;
    private transient int channelId;
    private int parentChannelId;
    private String channelName;
    private List<Integer> userIdsToAdd;
    /**
     * Milliseconds of silence after which the call ends; 0 means never.
     */
    private long timeout;

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public int getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(int creatorId) {
        this.creatorId = creatorId;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public int getParentChannelId() {
        return parentChannelId;
    }

    public void setParentChannelId(int parentChannelId) {
        this.parentChannelId = parentChannelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setUserIdsToAdd(List<Integer> userIdsToAdd) {
        this.userIdsToAdd = userIdsToAdd;
    }

    public long getTimeout() {
        return timeout;
    }
}
