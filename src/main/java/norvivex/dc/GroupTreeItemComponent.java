/*
 * Builds one fixed-height tree row for a channel: a header with the name and status icons and a
 * footer with the user count and a talking-user slot. setChannel drives the lifecycle: it detaches
 * listeners and the timer from the previous channel, attaches them to the new one and redraws
 * through refreshGroup. After that, channel callbacks, event-bus encryption events and the shared
 * timer each post work to the JavaFX thread with Platform.runLater and redraw only the parts a
 * change touches. Permission icons are redrawn from outside through checkPermissions.
 */
package norvivex.dc;

import com.google.common.eventbus.Subscribe;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.Globals;
import norvivex.audio.EndToEndVoiceState;
import norvivex.dc.common.ExceptionUtils;
import norvivex.model.Channel;
import norvivex.model.ChannelChangeListener;
import norvivex.plugins.bridge.BridgePlugin;
import norvivex.plugins.dguc.DGUCPlugin;
import norvivex.plugins.dguc.DynamicCall;
import norvivex.plugins.permission.PermissionPlugin;

public class GroupTreeItemComponent extends VBox implements ChannelChangeListener {

	private static final Logger logger = LogManager.getLogger(GroupTreeItemComponent.class.getName());

	/**
	 * Formats a millisecond count as minutes and seconds; the instance is static, so every row
	 * shares the same formatter.
	 */
	private static final SimpleDateFormat durationFormat = new SimpleDateFormat("mm:ss");

	static {
		// Without UTC, a local offset that is not a whole number of hours, such as +05:30, would
		// add 30 to the minutes shown.
		durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private final Label groupName;
	private final Label usersQtty;
	private final Label talkingUserLabel;
	private final Region endToEndEncryptionStateIcon;
	private final HBox hBoxTalkingUser = new HBox();
	/**
	 * Sound-state icon whose look is picked by its id in checkMuteStyle.
	 */
	private final Region activeState;
	private final HBox permissionHBox = new HBox();
	/**
	 * These three images are shown in permissionHBox only while the matching permission is denied;
	 * each row owns its own instances.
	 */
	private final ImageView enterDeniedImage = new ImageView(String.format("/img/plugins/permission/%s", "enterDenied.png"));
	private final ImageView speakDeniedImage = new ImageView(String.format("/img/plugins/permission/%s", "speakDenied.png"));
	private final ImageView listenDeniedImage = new ImageView(String.format("/img/plugins/permission/%s", "talkDenied.png"));
	private Channel channel;
	/**
	 * Last state taken from the event bus; it starts as NotEncrypted, for which
	 * checkEndToEndVoiceStatus adds no icon class.
	 */
	private EndToEndVoiceState endToEndVoiceState = EndToEndVoiceState.NotEncrypted;

	/**
	 * One daemon scheduler shared by all rows. It drives the once-a-second name refresh.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
		final Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Handle of this row's repeating name refresh; null while the row has no channel.
	 */
	private Future<?> timerTask;

	public GroupTreeItemComponent() {
		// Min, pref and max all set to 48 fix the row at 48 pixels whatever its content asks for.
		this.setPrefHeight(48.0);
		this.setMinHeight(48.0);
		this.setMaxHeight(48.0);

		groupName = new Label();
		groupName.setId("treeViewGroupName");
		groupName.setTextOverrun(OverrunStyle.ELLIPSIS);

		usersQtty = new Label();
		usersQtty.setId("treeViewViewGroupUsers");
		usersQtty.setTextOverrun(OverrunStyle.ELLIPSIS);

		activeState = new Region();

		endToEndEncryptionStateIcon = new Region();
		final HBox endToEndEncryptionStateIconWrapper = new HBox(endToEndEncryptionStateIcon);

		talkingUserLabel = new Label();
		talkingUserLabel.setTextOverrun(OverrunStyle.ELLIPSIS);

		final HBox activeStateHBox = new HBox();
		activeStateHBox.getChildren().addAll(activeState);
		// Icons sit to the right of the name: permission flags first, then encryption, then sound
		// state.
		final HBox hBoxIcons = new HBox(permissionHBox, endToEndEncryptionStateIconWrapper, activeStateHBox);
		final HBox hBoxQtty = new HBox(usersQtty);
		final HBox hBoxHeader = new HBox(groupName, hBoxIcons);
		final HBox hBoxFooter = new HBox(hBoxQtty, hBoxTalkingUser);
		final VBox vBoxHeader = new VBox(hBoxHeader);
		final VBox vBoxFooter = new VBox(hBoxFooter);
		this.getChildren().addAll(vBoxHeader, vBoxFooter);

		// Grow priorities take effect only inside a VBox or HBox parent; they let header and
		// footer share extra height and width.
		VBox.setVgrow(this, Priority.ALWAYS);
		VBox.setVgrow(vBoxHeader, Priority.ALWAYS);
		VBox.setVgrow(hBoxHeader, Priority.ALWAYS);
		VBox.setVgrow(vBoxFooter, Priority.ALWAYS);
		VBox.setVgrow(hBoxFooter, Priority.ALWAYS);
		VBox.setVgrow(hBoxQtty, Priority.ALWAYS);

		HBox.setHgrow(this, Priority.ALWAYS);
		HBox.setHgrow(vBoxHeader, Priority.ALWAYS);
		HBox.setHgrow(vBoxFooter, Priority.ALWAYS);
		HBox.setHgrow(hBoxHeader, Priority.ALWAYS);
		HBox.setHgrow(hBoxFooter, Priority.ALWAYS);
		HBox.setHgrow(hBoxQtty, Priority.ALWAYS);
		HBox.setHgrow(hBoxIcons, Priority.ALWAYS);

		vBoxHeader.getStyleClass().addAll("groupTreeItemVBoxHeader");
		vBoxFooter.getStyleClass().addAll("groupTreeItemVBoxFooter");

		hBoxHeader.getStyleClass().addAll("groupTreeItemHBoxHeader");
		hBoxFooter.getStyleClass().addAll("groupTreeItemHBoxFooter");

		hBoxQtty.getStyleClass().addAll("groupTreeItemHBoxUserQtty");
		permissionHBox.getStyleClass().addAll("groupTreeItemHBoxPermission");
		hBoxTalkingUser.getStyleClass().addAll("groupTreeItemHBoxTalkingUser");
		activeStateHBox.getStyleClass().addAll("groupTreeItemActiveStateHBox");
		talkingUserLabel.getStyleClass().addAll("groupTreeItemTalkingUserLabel");
		endToEndEncryptionStateIconWrapper.getStyleClass().addAll("groupTreeItemEncryptionHBox");
		hBoxIcons.getStyleClass().addAll("groupTreeItemHBoxIcons");

		this.getStyleClass().addAll("groupTreeItemComponent");
	}

	@Override
	public void onChannelChanged(final Channel channel, final int field) {
		// All node updates are posted to the JavaFX thread; the null check runs inside the posted
		// task because setChannel(null) may clear the channel between the callback and the task.
		Platform.runLater(() -> {
			if (this.channel == null) {
				return;
			}
			// Each field code selects the checks it affects; codes 3 and 5 redraw several parts,
			// and codes not listed here, such as 6, change nothing.
			if (field == 0) {
				checkGroupName();
			}
			if (field == 1) {
				checkGroupStyle();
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
			if (field == 7) {
				checkGroupStyle();
			}
		});
	}

	@Subscribe
	public void onEndToEndVoiceEncryptionChanged(final EndToEndVoiceState endToEndVoiceState) {
		// A repeated event with the same state is dropped before any UI work is posted.
		if (this.endToEndVoiceState == endToEndVoiceState) {
			return;
		}
		this.endToEndVoiceState = endToEndVoiceState;
		Platform.runLater(() -> checkEndToEndVoiceStatus());
	}

	/**
	 * Acts only when the id matches this row's channel, so a change broadcast to every row touches
	 * just the matching ones. The box is cleared and refilled in enter, speak, listen order; with
	 * all three allowed it ends up empty.
	 */
	public void checkPermissions(final int channelId) {
		if (channel == null || channel.getId() != channelId) {
			return;
		}
		final PermissionPlugin permissionPlugin = Globals.SERVICE.getPluginManager().getPlugin(PermissionPlugin.class);
		final boolean canEnter = permissionPlugin.canEnter(channel.getId());
		final boolean canSpeak = permissionPlugin.canSpeak(channel.getId());
		final boolean canListen = permissionPlugin.canListen(channel.getId());
		permissionHBox.getChildren().clear();
		if (!canEnter) {
			permissionHBox.getChildren().add(enterDeniedImage);
		}
		if (!canSpeak) {
			permissionHBox.getChildren().add(speakDeniedImage);
		}
		if (!canListen) {
			permissionHBox.getChildren().add(listenDeniedImage);
		}
	}

	/**
	 * Full redraw after a channel swap; the encryption icon and permission icons are not part of
	 * it and change only through their own calls.
	 */
	private void refreshGroup() {
		if (channel == null) {
			return;
		}

		checkGroupStyle();
		checkGroupName();
		checkUserQtty();
		checkMuteStyle();
		checkTalkingUser();
		checkActions();
	}

	/**
	 * Picks one sound-state id by priority: an unattached bridge channel beats muted, and muted
	 * beats listening or current. A muted unattached bridge channel shows
	 * iconSoundStateNotAttached, while an unattached bridge channel that is neither current, muted
	 * nor listening falls through and gets an empty id.
	 */
	private void checkMuteStyle() {
		final boolean channelFromBridgeAndNotAttached = BridgePlugin.isChannelFromBridgeAndNotAttached(channel);
		final boolean isCurrent = channel.isCurrent();
		final boolean isMuted = channel.isMuted();
		final boolean isListening = channel.isListening();
		if (channelFromBridgeAndNotAttached && (isCurrent || isMuted || isListening)) {
			activeState.setId("iconSoundStateNotAttached");
		} else if (isMuted) {
			activeState.setId("iconSoundStateMute");
		} else if (isListening || isCurrent) {
			activeState.setId("iconSoundStateInactive");
		} else {
			activeState.setId("");
		}
	}

	/**
	 * The row's own id switches between two values, so the current channel is told apart from the
	 * others by id.
	 */
	private void checkGroupStyle() {
		if (channel.isCurrent()) {
			this.setId("treeViewGroupMainStackPaneCurrent");
		} else {
			this.setId("treeViewGroupMainStackPaneOther");
		}

	}

	private void checkGroupName() {
		if (channel == null) {
			return;
		}

		final DGUCPlugin dgucPlugin = Globals.SERVICE.getPluginManager().getPlugin(DGUCPlugin.class);
		// A channel with no dynamic call gets timeToEnd 0, which leaves the countdown off the
		// label.
		final DynamicCall dynamicCall = dgucPlugin.getDynamicCall(channel);
		final long timeToEnd = (dynamicCall != null) ?
				dgucPlugin.getTimeToEnd(dynamicCall) : 0;
		final String group = channel.getName();
		final String provider = channel.getConfig("br");
		// A non-blank br config is appended after a slash, so name A with br B gives "A / B".
		String text = StringUtils.isNotBlank(provider) ? group.concat(" / ").concat(provider) : group;
		// timeToEnd is read as milliseconds, so 65000 shows " (01:05)".
		// An hour or more shows only the minutes past the hour.
		text = (timeToEnd > 0) ? text.concat(" (").concat(durationFormat.format(new Date(timeToEnd))).concat(")") :
				text;
		this.groupName.setText(text);
	}

	private void checkUserQtty() {
		// For example, three users show "Users: 3".
		usersQtty.setText(String.format("Users: %d", channel.getUserCount()));
	}

	private void checkTalkingUser() {
		// The slot is rebuilt to hold just the label; the label's text is not set here.
		hBoxTalkingUser.getChildren().clear();
		hBoxTalkingUser.getChildren().add(talkingUserLabel);
	}

	private void checkEndToEndVoiceStatus() {
		// All classes are cleared first, so any state other than Encrypted or Decrypted leaves the
		// icon with none.
		endToEndEncryptionStateIcon.getStyleClass().clear();
		if (this.endToEndVoiceState == EndToEndVoiceState.Encrypted) {
			endToEndEncryptionStateIcon.getStyleClass().add("iconEndToEndVoiceEncrypted");
		} else if (this.endToEndVoiceState == EndToEndVoiceState.Decrypted) {
			endToEndEncryptionStateIcon.getStyleClass().add("iconEndToEndVoiceDecrypted");
		}
	}

	private void checkActions() {
	}

	private void subscribe() {
		// Registers for channel callbacks and event-bus events; unsubscribe undoes both in reverse
		// order.
		channel.addChannelChangeListener(this);
		Globals.EVENT_BUS.register(this);
	}

	private void unsubscribe() {
		Globals.EVENT_BUS.unregister(this);
		channel.removeChannelChangeListener(this);
	}

	private void startUpdateTimer() {
		// Cancelling the earlier task first keeps one timer per row; false lets a run already in
		// progress finish.
		if (timerTask != null) {
			timerTask.cancel(false);
		}
		// Zero initial delay shows the countdown at once, and each later run starts 1000 ms after
		// the previous one ends. The catch logs errors from posting, since an exception escaping a
		// scheduled task suppresses all its later runs.
		this.timerTask = scheduler.scheduleWithFixedDelay(() -> {
			try {
				Platform.runLater(() -> checkGroupName());
			} catch (Exception exception) {
				logger.error(ExceptionUtils.buildStackTrace(exception));
			}
		}, 0, 1000, TimeUnit.MILLISECONDS);
	}

	private void stopUpdateTimer() {
		if (timerTask != null) {
			timerTask.cancel(false);
			timerTask = null;
		}
	}

	public Channel getChannel() {
		return channel;
	}

	/**
	 * The old subscriptions and timer are released before the field changes because unsubscribe
	 * reads this.channel; passing null leaves the row detached, and refreshGroup then returns
	 * without drawing.
	 */
	public void setChannel(final Channel channel) {
		if (this.channel != null) {
			unsubscribe();
			stopUpdateTimer();
		}
		this.channel = channel;
		if (this.channel != null) {
			subscribe();
			startUpdateTimer();
		}
		refreshGroup();
	}
}
