package norvivex.plugins;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.service.ProtocolProvider;
import norvivex.settings.SettingsPresenter;

/**
 * This is a NORVIVEX service plugin.
 *
 * This class contains callback methods which are invoked when:
 *
 * - the plugin is activated by the user
 * - the plugin is de-activated by the user
 * - the app is about to connect to server
 * - connection to server has been completed
 * - the app is about to disconnect from server
 * - disconnect from server has been completed
 *
 */
public abstract class Plugin implements Comparable<Plugin> {

    /**
     * Hook before connection.
     */
    public void onBeforeConnected(ProtocolProvider protocolProvider) {
    }

    /**
     * Hook after connection.
     */
    public void onConnected() {
    }

    /**
     * Hook before disconnection.
     */
    public void onBeforeDisconnected() {
    }

    /**
     * Hook after disconnection.
     */
    public void onDisconnected() {
    }

    /**
     * Plugins are ordered by weight.
     */
    @Override
    public int compareTo(Plugin other) {
        // Lower weight sorts first: with weights 0 and 1000 this returns -1000, so the weight-0
        // plugin comes first. Equal weights return 0, so their order is left to the sort.
        return this.mWeight - other.mWeight;
    }


    /**
     * Returns the weight of the plugin.
     */
    public int getWeight() {
        // Subclasses set this in their constructor; it is 0 when they don't.
        return mWeight;
    }

    /**
     * Returns a display view for this plugin.
     * @return the view
     */
    public abstract Node getView();

    /**
     * Returns an icon for this plugin.
     */
    public abstract Image getIcon();

    /**
     * Returns the name of this plugin.
     */
    public abstract String getName();

    /**
     * Returns the associated protocol handler.
     */
    public abstract ProtocolHandler getProtocolHandler();

    /**
     * If this plugin wants to allow user to edit some settings,
     * this method should return a settings view here.
     */
    public abstract SettingsPresenter getSettingsView();

        /**
         * Invoked when the plugin is activated by the user.
         */
    public abstract void enable();

    /**
     * Invoked when the plugin is de-activated by the user.
     */
    public abstract void disable();

    /**
     * Called when a new user view is constructed.
     */
    public abstract List<UserActionView> createUserActionViews();

    /**
     * Called when a new group view is constructed.
     */
    public abstract GroupActionView createGroupActionView();

    public synchronized boolean isEnabled() {
        return enabled;
    }

    /**
     * The default weight of 0 places a plugin ahead of any plugin with a positive weight.
     */
    protected int mWeight = 0;

    /**
     * Starts false; subclasses set it in enable() and disable().
     */
    protected boolean enabled = false;
}
