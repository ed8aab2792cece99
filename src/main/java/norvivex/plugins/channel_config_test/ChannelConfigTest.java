/*
 * Wraps a ChannelConfigTestView in a plugin whose view exists only while enabled: enable builds a
 * fresh view and disable stops it and drops it. As a result, getView returns null before the first
 * enable and after each disable.
 */
package norvivex.plugins.channel_config_test;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.settings.SettingsPresenter;

/**
 * Test plugin.
 */
public class ChannelConfigTest extends Plugin {

    public static final String ID = "norvivex.feature.ChannelConfigTest";

    public ChannelConfigTest() {
        super();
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
        view = new ChannelConfigTestView();
        enabled = true;
    }

    /**
     * disable dereferences view, so it expects a preceding enable; stop detaches the view's
     * channel observer and listener before the reference is dropped.
     */
    @Override
    public void disable() {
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

    private ChannelConfigTestView view;
}
