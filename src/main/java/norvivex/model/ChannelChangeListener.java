package norvivex.model;

public interface ChannelChangeListener {
    /**
     * @param field one of the Channel *_CHANGED codes
     */
    void onChannelChanged(Channel channel, int field);
}
