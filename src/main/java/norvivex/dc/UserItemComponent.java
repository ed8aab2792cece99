/*
 * Draws one user list row: a location picture, the user name, a second line with the channel name
 * or last-online time, and mute and remote-listening icons. setUser moves the listener from the
 * old user to the new one, and subscribing also runs a full refreshUser. After that, onUserChanged
 * checks numbered change flags on the user and reruns only the matching checks.
 */
package norvivex.dc;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.Globals;
import norvivex.model.OnUserChangeListener;
import norvivex.model.User;

/**
 * Компонент строки списка пользователей
 */
public class UserItemComponent extends HBox implements OnUserChangeListener {

	private static final Logger LOGGER = LogManager.getLogger(UserItemComponent.class.getName());

	/**
	 * Keeps the location picture at least 19 pixels tall even though the region has no content.
	 */
	private static final double PICTURE_MIN_HEIGHT = 19.0;
	private Label mUserName;
	private Region groupPicture;
	private Label mGroupName;

	private Region activeState;
	private Region remoteState;
	private HBox remoteStateHBox = new HBox();
	private HBox activeStateHBox = new HBox();
	private User mUser;

	public User getUser() {
		return mUser;
	}

	public void setUser(final User user) {
		// The old user's listener is removed before the reference changes because unsubscribe
		// reads mUser; null leaves the row detached with its last drawing in place.
		if (mUser != null) {
			unsubscribe();
		}
		mUser = user;
		if (mUser != null) {
			subscribe();
		}
	}

	public UserItemComponent() {

		groupPicture = new Region();
		groupPicture.getStyleClass().add("listViewGroupLocation");
		groupPicture.setMinHeight(PICTURE_MIN_HEIGHT);

		mUserName = new Label();
		mUserName.setId("listViewUsersText");
		mUserName.setTextOverrun(OverrunStyle.ELLIPSIS);

		mGroupName = new Label();
		mGroupName.setId("listViewGroupText");
		mGroupName.setTextOverrun(OverrunStyle.ELLIPSIS);

		final VBox userInfoVBox = new VBox();
		userInfoVBox.getChildren().addAll(mUserName, mGroupName);

		final VBox pictureBox = new VBox(groupPicture);
		final HBox userInfoBox = new HBox();
		userInfoBox.getChildren().addAll(pictureBox, userInfoVBox);

		activeState = new Region();
		// Caps the mute icon at 17 by 20 pixels.
		activeState.setMaxSize(17.0, 20.0);
		activeState.getStyleClass().add("listViewActiveState");

		remoteState = new Region();
		remoteState.setId("iconSoundRemote");
		final StackPane stackPane = new StackPane();
		stackPane.setAlignment(Pos.TOP_RIGHT);
		stackPane.setId("listViewUserBox");
		stackPane.getChildren().addAll(userInfoBox, remoteState, activeState);

		final HBox hBoxIcons = new HBox(remoteStateHBox, activeStateHBox);
		HBox.setHgrow(hBoxIcons, Priority.ALWAYS);
		getChildren().addAll(userInfoBox, hBoxIcons);
		pictureBox.getStyleClass().addAll("userListViewUserIconContainer");
		userInfoBox.getStyleClass().addAll("userListViewUserInfoBox");
		hBoxIcons.getStyleClass().addAll("userListViewHBoxIcons");
		remoteStateHBox.getStyleClass().addAll("userListViewIconContainer");
		activeStateHBox.getStyleClass().addAll("userListViewIconContainer");
		this.getStyleClass().addAll("userItemComponent");
		remoteStateHBox.getChildren().addAll(remoteState);
	}

	public void subscribe() {
		// Registers first and then draws everything, so the row is current before the first change
		// arrives.
		mUser.addOnUserChangeListener(this);
		refreshUser();
	}

	/**
	 * A row with no user has nothing to detach.
	 */
	public void unsubscribe() {
		if (mUser != null) {
			mUser.removeOnUserChangeListener(this);
		}
	}

	private void refreshUser() {
		changeCallStyle();
		changeUserStyle();
		checkOnline();
		mUserName.setText(mUser.getName());
		checkActions();
		checkShareLocation();
		checkRemoteListening();
	}

	private void changeCallStyle() {
		// The icon is added and then removed again unless the user is muted, so the box holds it
		// only while muted.
		activeStateHBox.getChildren().clear();
		activeStateHBox.getChildren().add(activeState);
		if (mUser.isMuted()) {
			activeState.setId("listViewUserMuteState");
		} else {
			activeStateHBox.getChildren().clear();
		}
	}

	private void checkRemoteListening() {
		remoteStateHBox.getChildren().clear();
		final boolean remote = false;
		if (remote) {
			remoteStateHBox.getChildren().addAll(remoteState);
		} else {
			remoteStateHBox.getChildren().clear();
		}
	}

	private void checkOnline() {
		// Offline users, or users in no channel, show their last-online time through the shared
		// date format; online users in a channel show that channel's name.
		if (mUser == null || mUser.getChannel() == null || !mUser.isOnline()) {
			mGroupName.setText(Globals.DATE_FORMAT.format(mUser.getLastOnline()));
		} else {
			mGroupName.setText(mUser.getChannel().getName());
		}
	}

	private void changeUserStyle() {
		// Online users get one of two ids by whether they share the current user's channel;
		// offline users get the mute id whatever their channel.
		if (mUser.isOnline()) {
			if (User.getCurrentChanel().equals(mUser.getChannel())) {
				this.setId("listViewUsersMainStackPaneActive");
			} else {
				this.setId("listViewUsersMainStackPaneInactive");
			}
		} else {
			this.setId("listViewUsersMainStackPaneMute");
		}
	}

	private void checkActions() {

	}

	private void checkShareLocation() {
		if (mUser.isShareLocation()) {
			groupPicture.setId("listViewGroupLocation");
		} else {
			groupPicture.setId("listViewGroupNoLocation");
		}
	}

	@Override
	public void onUserChanged(final User user) {
		LOGGER.info(user.toString());
		// One notification can carry several flags, and each block runs on its own; flag 0
		// triggers both the style and online redraw and the call-style redraw. For example, flags
		// 2 and 6 together update the name and the location picture.
		if (user.isChanged(1) || user.isChanged(0)) {
			changeUserStyle();
			checkOnline();
		}
		if (user.isChanged(2)) {
			mUserName.setText(mUser.getName());
		}
		if (user.isChanged(3) || user.isChanged(0)) {
			changeCallStyle();
		}
		if (user.isChanged(4)) {
		}
		if (user.isChanged(5)) {
			checkOnline();
		}
		if (user.isChanged(6)) {
			checkActions();
			checkShareLocation();
		}
		if (user.isChanged(10)) {
			checkRemoteListening();
		}
	}
}
