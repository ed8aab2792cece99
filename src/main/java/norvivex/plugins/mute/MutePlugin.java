package norvivex.plugins.mute;

import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.Globals;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.settings.SettingsPresenter;

/**
 * Adds mute toggles for users and channels. The manager enables it only for users with
 * allow_mute=1.
 */
public class MutePlugin extends Plugin {
    public static final ResourceBundle BUNDLE = ResourceBundle.getBundle(MutePlugin.class.getName(), Globals.getLocale());

    @Override
    public Node getView() {
        return null;
    }

    @Override
    public Image getIcon() {
        return null;
    }

    @Override
    public String getName() {
        return BUNDLE.getString("title");
    }

    @Override
    public ProtocolHandler getProtocolHandler() {
        return null;
    }

    @Override
    public SettingsPresenter getSettingsView() {
        return null;
    }

    @Override
    public void enable() {
        enabled = true;
    }

    @Override
    public void disable() {
        enabled = false;
    }

    @Override
    public List<UserActionView> createUserActionViews() {
        return Collections.singletonList(new UserActionController());
    }

    @Override
    public GroupActionView createGroupActionView() {
        return new GroupActionController();
    }
}
