/*
 * Renders one channel as a list entry: a box with the channel's name, its user count and a state
 * indicator, with a row of plugin action views stacked over it that shows only while the pointer
 * is over the entry. setChannel swaps which channel the entry listens to and repaints every part.
 * After that, the channel's change notifications can arrive on any thread; they are replayed on
 * the FX Application Thread, refreshing only the parts tied to the changed field code. Each action
 * view is told about the channel whenever a state that affects actions changes, and callers insert
 * and remove views by index.
 */
package norvivex.dc;

import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import norvivex.model.Channel;
import norvivex.model.ChannelChangeListener;
import norvivex.plugins.GroupActionView;
import norvivex.service.NorvivexService;

@SuppressWarnings({
        "BooleanMethodIsAlwaysInverted",
        "unused"})
public class GroupItemComponent extends StackPane implements ChannelChangeListener {

    // Used to join the displayed channel or toggle its mute, by channel id.
    private final NorvivexService.ChannelManager channelManager;
    // Null until setChannel is called. The FXML handlers and every check method read it without a
    // null check, so they need a channel set.
    private Channel channel;
    private StackPane groupBox;
    private VBox groupUserVBox;
    private Label lblGroupName;
    private Label lblUserQtty;

    private HBox activeInfo;
    private Label lblTalkingUser;
    private Region activeState;

    // Hover row. Every child must be a GroupActionView, because checkActions casts each one.
    private HBox hbActions;

    public GroupItemComponent(NorvivexService.ChannelManager channelManager, List<GroupActionView> groupActionViews) {
        super();
        this.channelManager = channelManager;

        lblGroupName = new Label();
        lblGroupName.setId("listViewGroupName");
        lblGroupName.setAlignment(Pos.TOP_LEFT);
        lblUserQtty = new Label();
        lblUserQtty.setId("listViewGroupUsers");
        groupUserVBox = new VBox();
        groupUserVBox.setAlignment(Pos.TOP_LEFT);
        groupUserVBox.getChildren().addAll(lblGroupName, lblUserQtty);

        activeState = new Region();
        activeState.setMaxSize(17, 20);
        activeState.getStyleClass().add("listViewActiveState");
        lblTalkingUser = new Label();
        lblTalkingUser.setId("listViewGroupTalkingUser");
        activeInfo = new HBox(0);
        activeInfo.setAlignment(Pos.TOP_RIGHT);
        activeInfo.setPrefHeight(20);
        activeInfo.getChildren().addAll(lblTalkingUser, activeState);

        groupBox = new StackPane();
        groupBox.setAlignment(Pos.BOTTOM_RIGHT);
        groupBox.setId("listViewGroupBox");
        groupBox.getChildren().addAll(groupUserVBox, activeInfo);

        hbActions = new HBox();
        hbActions.setId("hoverBar");
        hbActions.setSpacing(5);
        hbActions.setFillHeight(true);
        hbActions.setAlignment(Pos.CENTER_RIGHT);
        hbActions.setMaxHeight(24);
        // Hidden until the pointer enters the entry, then hidden again when it leaves.
        hbActions.setVisible(false);

        getChildren().addAll(groupBox, hbActions);
        setAlignment(Pos.BOTTOM_RIGHT);

        setOnMouseEntered(event -> hbActions.setVisible(true));
        setOnMouseExited(event -> hbActions.setVisible(false));

        for (GroupActionView groupActionView : groupActionViews) {
            // Each action view must also be a Node, or this cast throws ClassCastException.
            hbActions.getChildren().add((Node) groupActionView);
        }
    }

    @FXML
    private void joinChannel(MouseEvent event) {
        // Joining is skipped for the channel that is already current.
        if (!channel.isCurrent()) {
            channelManager.joinChannel(channel.getId());
        }
    }

    @FXML
    private void toggleMute(ActionEvent event) {
        channelManager.toggleMuteChannel(channel.getId());
    }

    public void setChannel(Channel channel) {
        // The old channel is detached before it is replaced, so it stops calling this entry. A
        // null channel leaves the entry detached with its last content still shown.
        if (this.channel != null) unsubscribe();
        this.channel = channel;
        if (this.channel != null) subscribe();
        if (this.channel != null) refreshGroup();
    }

    private void refreshGroup() {
        checkMuteStyle();
        checkGroupStyle();
        checkGroupName();
        checkUserQtty();
        checkTalkingUser();
        checkActions();
    }

    public void subscribe() {
        channel.addChannelChangeListener(this);
        refreshGroup();
    }

    public void unsubscribe() {
        channel.removeChannelChangeListener(this);
    }

    private void checkMuteStyle() {
        // Mute takes precedence over every other state. An unmuted channel shows as listening when
        // it is listening or current, and as inactive otherwise.
        if (channel.isMuted()) {
            activeState.setId("listViewGroupMuteState");
        } else {
            if (channel.isListening() || channel.isCurrent())
                activeState.setId("listViewGroupListeningState");
            else
                activeState.setId("listViewGroupInactiveState");
        }
    }

    private void checkGroupStyle() {
        if (channel.isCurrent()) {
            setId("listViewGroupCurrent");
        } else {
            setId("listViewGroupOther");
        }
    }

    private void checkGroupName() {
        lblGroupName.setText(channel.getName());
    }

    private void checkUserQtty() {
        // String.format uses the default locale for the count; for example, 12 users gives Users:
        // 12.
        lblUserQtty.setText(String.format("Users: %d", channel.getUserCount()));
    }

    private void checkTalkingUser() {
        // Always cleared, so no talking user is ever shown.
        lblTalkingUser.setText("");
    }

    private void checkActions() {
        for (Node n : hbActions.getChildren())
            ((GroupActionView) n).update(channel);
    }

    @Override
    public void onChannelChanged(final Channel channel, final int field) {
        // The work is deferred to the FX Application Thread, since node changes must happen there.
        // It reads this.channel when it runs, so if setChannel(null) cleared the channel in
        // between, the update does nothing. The channel argument is not used.
        Platform.runLater(() -> {
            if (this.channel == null) {
                return;
            }
            // Field codes map to the parts they refresh: 0 is the name, 1 the user count and 2 the
            // indicator. 3 refreshes the entry style, indicator and actions, 4 the actions, and 5
            // the indicator and actions. Any other code changes nothing.
            if (field == 0) {
                checkGroupName();
            }
            if (field == 1) {
                checkUserQtty();
            }
            if (field == 2) {
                checkMuteStyle();
            }
            if (field == 3) {
                checkGroupStyle();
                checkMuteStyle();
                checkActions();
            }
            if (field == 4) {
                checkActions();
            }
            if (field == 5) {
                checkMuteStyle();
                checkActions();
            }
        });
    }

    // pos must lie between 0 and the current number of action views, or the list throws
    // IndexOutOfBoundsException.
    void addActionView(GroupActionView uav, int pos) {
        hbActions.getChildren().add(pos, (Node) uav);
    }

    // pos must name an existing action view, or the list throws IndexOutOfBoundsException.
    void removeActionView(int pos) {
        hbActions.getChildren().remove(pos);
    }
}
