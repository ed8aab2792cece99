/*
 * Plugin wrapper for the user-config test view. Enable builds a new view that registers as a user
 * observer, and disable stops it and clears the reference, so getView returns null while the
 * plugin is disabled. Every other plugin hook returns null.
 */
package norvivex.plugins.user_config_test;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.settings.SettingsPresenter;

public class UserConfigTest extends Plugin {
    public static final String ID = "norvivex.feature.UserConfigTest";

    private UserConfigTestView view;

    public UserConfigTest() {
        mWeight = 1000;
    }

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public Image getIcon() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public ProtocolHandler getProtocolHandler() {
        return null;
    }

    @Override
    public void enable() {
        view = new UserConfigTestView();
        enabled = true;
    }

    @Override
    public void disable() {
        // Calling disable without a prior enable fails here, since view stays null until enable
        // runs. Stop unregisters the observer before the view is released.
        view.stop();
        view = null;
        enabled = false;
    }

    @Override
    public List<UserActionView> createUserActionViews() {
        return null;
    }

    @Override
    public GroupActionView createGroupActionView() {
        return null;
    }

    @Override
    public SettingsPresenter getSettingsView() {
        return null;
    }
}
