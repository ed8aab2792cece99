/*
 * Button shown in a user's action list that starts a video call with the user last passed to
 * update. update also sets the button's visibility from both users' video permission and whether a
 * call is already running. fire hands the stored user to the controller.
 */
package norvivex.plugins.video_call.view;

import javafx.scene.control.Button;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.UserActionView;
import norvivex.plugins.video_call.VideoCallController;
import norvivex.plugins.video_call.VideoCallPlugin;

public class VideoCallUserActionView extends Button implements UserActionView {

	private User mUser;

	private VideoCallController controller;

	public VideoCallUserActionView(VideoCallController controller) {
		setId("customIconVideo");
		getStyleClass().add("customIconVideo");
		this.controller = controller;
	}

	/**
	 * This replaces Button.fire, so a press sends no ActionEvent. It only starts a call when
	 * update has already set a user.
	 */
	@Override
	public void fire() {
		if (mUser != null) {
			controller.initCall(mUser);
		}

	}

	@Override
	public void update(User u) {
		mUser = u;

		User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();

		// Example: the user's own entry, a user without video permission, or any user while a call
		// is running all give false, and the button is hidden.
		boolean visible = mUser != null &&
				currentUser != null &&
				mUser.getId() != currentUser.getId() &&
				VideoCallPlugin.isVideoAllowed(mUser) &&
				VideoCallPlugin.isVideoAllowed(currentUser) &&
				!VideoCallPlugin.isInCall();

		setVisible(visible);

	}

	@Override
	public String getLabelText() {
		return VideoCallPlugin.getResourceByName("user_action");
	}

}
