/*
 * Plugin entry point for the pullout feature. enable() loads the localized bundle and creates a
 * PulloutManager. disable() clears the bundle, stops the manager and drops it. getManager() hands
 * the manager out only while the plugin is enabled. The plugin contributes one user action button,
 * and the view, icon, name, protocol handler, group action and settings hooks all return null.
 */
package norvivex.plugins.pullout;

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

public class PulloutPlugin extends Plugin {
    private PulloutManager mManager;
    /**
     * Base name is the package name plus ".pullout", so the bundle is looked up as
     * "norvivex.plugins.pullout.pullout".
     */
    private static final String RESOURCE_BASE_NAME = PulloutPlugin.class.getPackage().getName().concat(".pullout");
    /**
     * Static so UserActionController can read its label from it; it is null until enable() runs
     * and again after disable().
     */
    protected static ResourceBundle mBundle;

    public PulloutPlugin() {
        mWeight = 1000;
    }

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
        return null;
    }

    @Override
    public ProtocolHandler getProtocolHandler() {
        return null;
    }

    @Override
    public void enable() {
        mBundle = ResourceBundle.getBundle(RESOURCE_BASE_NAME, Globals.getLocale());
        mManager = new PulloutManager();
        enabled = true;
    }

    @Override
    public void disable() {
        mBundle = null;
        enabled = false;
        // Assumes enable() ran earlier, since stop() is called on the manager created there.
        mManager.stop();
        mManager = null;
    }

    @Override
    public List<UserActionView> createUserActionViews() {
        // A new button is made on each call, and each one looks up the manager itself when
        // clicked.
        return Collections.singletonList(new norvivex.plugins.pullout.UserActionController());
    }

    @Override
    public GroupActionView createGroupActionView() {
        return null;
    }

    @Override
    public SettingsPresenter getSettingsView() {
        return null;
    }

    public PulloutManager getManager(){
        // Callers get null while the plugin is disabled, so they must check before use.
        if (enabled) {
            return mManager;
        }
        return null;
    }
}
