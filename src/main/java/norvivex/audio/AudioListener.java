package norvivex.audio;

import norvivex.model.Channel;
import norvivex.model.User;

/**
 * Gets every voice packet sent or received, whole (header and payload), with its talker and
 * channel.
 */
public interface AudioListener {
    void onVoiceSent(byte[] packet, User user, Channel channel);

    void onVoiceReceived(byte[] packet, User user, Channel channel);
}
