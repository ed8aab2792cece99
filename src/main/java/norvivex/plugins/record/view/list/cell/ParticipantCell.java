/*
 * Shows who took part in a recording as one label: an optional channel line, then a users line,
 * with a tooltip repeating the full text. Each non-empty row maps the sample's user sessions to
 * names through the user manager, and its target channel id to a channel name through the channel
 * manager. The sample's call type can replace that channel name with a resource string.
 */
package norvivex.plugins.record.view.list.cell;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

import norvivex.Globals;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.record.audio.info.AudioSampleInfo;
import norvivex.plugins.record.audio.info.AudioSampleType;

public class ParticipantCell extends TableCell<AudioSampleInfo, AudioSampleInfo> {

    private final VBox box;
    private final Label participantLabel = new Label();

    public ParticipantCell() {

        participantLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        participantLabel.getStyleClass().add("cell-label");

        // set up cell box
        box = new VBox(participantLabel);
        box.getStyleClass().add("cell-box");
        VBox.setVgrow(box, Priority.ALWAYS);
        HBox.setHgrow(box, Priority.ALWAYS);

        VBox.setVgrow(this, Priority.ALWAYS);
        HBox.setHgrow(this, Priority.ALWAYS);
    }

    @Override
    public void updateItem(AudioSampleInfo audioSampleInfo, boolean empty) {
        super.updateItem(audioSampleInfo, empty);
        if (!empty && audioSampleInfo != null) {
            update(audioSampleInfo);
        } else {
            setGraphic(null);
            setText("");
        }
    }

    private void update(AudioSampleInfo audioSampleInfo) {

        String participantString = "";

        // The flatMap drops sessions whose user id the user manager does not resolve, so they add
        // no name and no extra separator. The names keep session order.
        List<String> userNames = audioSampleInfo.getAudioSampleUserSessions().stream()
                .flatMap(userSession -> {

                    User user = Globals.SERVICE.getUserManager().getUser(userSession.getUserId());
                    return user != null ? Stream.of(user) : Stream.empty();
                })
                .map(User::getName)
                .collect(Collectors.toList());
        String userNamesString = StringUtils.join(userNames, ", ");

        String channelName = "";
        if(audioSampleInfo.getToChannelId() != null) {

            Channel channel = Globals.SERVICE.getChannalManager().getChannel(audioSampleInfo.getToChannelId());
            channelName = channel != null ? channel.getName() : channelName;
        }
        // The call type is checked after the channel lookup, so emergency and temporary group
        // calls show the resource text instead of any channel name found.
        if(audioSampleInfo.getType() == AudioSampleType.EMERGENCY_GROUP_CALL_VOICE) {

            channelName = RecordPlugin.getResourceByName("emergency");
        } else if(audioSampleInfo.getType() == AudioSampleType.TEMPORARY_GROUP_CALL_VOICE) {

            channelName = RecordPlugin.getResourceByName("dynamic");
        }
        // A missing or unresolved channel, or a blank name, leaves the channel line out entirely.
        if(StringUtils.isNotBlank(channelName)) {

            participantString = String.format("%s: %s\n",
                    RecordPlugin.getResourceByName("channel"), channelName);
        }
        // The users line is always added, even when there are no names. Example: channel name c1
        // and users u1, u2 give the channel resource and ": c1", a newline, then the users
        // resource and ": u1, u2".
        participantString = String.format("%s%s: %s", participantString,
                RecordPlugin.getResourceByName("users"), userNamesString);

        participantLabel.setText(participantString);
        // The tooltip carries the same text because the label cuts long text with an ellipsis.
        participantLabel.setTooltip(new Tooltip(participantString));

        setGraphic(box);
    }
}
