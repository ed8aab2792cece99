/*
 * Button that flips the mute flag of the user last passed to update; firing before any update does
 * nothing.
 */
package norvivex.plugins.mute;

import javafx.scene.control.Button;

import norvivex.model.User;
import norvivex.plugins.UserActionView;

public class UserActionController extends Button implements UserActionView {

    private User mUser;

    UserActionController() {
        setId("hoverBarMute");
    }

    @Override
    public void fire() {
        if (mUser != null) {
            mUser.setMuted(!mUser.isMuted());
        }
    }

    @Override
    public void update(User user) {
        mUser = user;
        // update needs a non-null user, since isCurrent is called on it directly, and the button
        // is hidden for the current user.
        setVisible(!user.isCurrent());
    }

    @Override
    public String getLabelText() {
        return MutePlugin.BUNDLE.getString("user_action");
    }

}
