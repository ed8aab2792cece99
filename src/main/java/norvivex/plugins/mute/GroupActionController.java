/*
 * Button that flips the mute flag of the channel last passed to update, reading the current value
 * at click time; firing before any update does nothing.
 */
package norvivex.plugins.mute;

import javafx.scene.control.Button;

import norvivex.model.Channel;
import norvivex.plugins.GroupActionView;

public class GroupActionController extends Button implements GroupActionView {

    private Channel channel;

    public GroupActionController() {
        setId("hoverBarMute");
    }

    @Override
    public void fire() {
        if (channel != null) {
            boolean newValue = !channel.isMuted();
            channel.setMuted(newValue);
        }
    }

    @Override
    public void update(Channel channel) {
        this.channel = channel;
    }

    @Override
    public String getLabel() {
        return MutePlugin.BUNDLE.getString("group_action");
    }

}
