/*
 * Passes protocol traffic to a debug view: received messages arrive as raw bytes, sent ones as
 * message builders, and both are forwarded to a DebugPluginViewController. The plugin builds that
 * controller with one incoming and one outgoing converter. Its display name comes from a
 * locale-specific resource bundle. It supplies no view, icon, protocol handler, settings view or
 * action views, and enable/disable only set the inherited enabled flag.
 */
package norvivex.plugins.debug;

import com.google.protobuf.MessageLite;

import java.util.List;
import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.Globals;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.debug.view.DebugPluginViewController;
import norvivex.service.MessageType;
import norvivex.settings.SettingsPresenter;

public class DebugPlugin extends Plugin {

    /**
     * Resolved once when the class loads, using the locale that Globals reports, and shared by
     * every lookup through getResourceByName.
     */
    private final static ResourceBundle bundle = ResourceBundle.getBundle(DebugPlugin.class.getName(),
            Globals.getLocale());

    private static final boolean DEBUG = false;
    private final DebugPluginViewController viewController;

    /**
     * Falls back to the key itself when the bundle is null or the lookup throws. For example, if
     * "title" has no entry, getName() shows "title". A non-null name therefore always yields a
     * non-null string.
     */
    public static String getResourceByName(String name) {
        try {
            return bundle != null ? bundle.getString(name) : name;
        } catch (Exception exception) {
            return name;
        }
    }

    public static boolean isDebug() {
        return false;
    }

    public DebugPlugin() {
        this.mWeight = 1000;

        // Both converters are created here and handed straight to the view controller; the plugin
        // keeps no reference of its own, so only the controller uses them.
        IncomingProtoMessageConverter incomingProtoMessageConverter = new IncomingProtoMessageConverter();
        OutgoingProtoMessageConverter outgoingProtoMessageConverter = new OutgoingProtoMessageConverter();
        viewController = new DebugPluginViewController(
                incomingProtoMessageConverter,
                outgoingProtoMessageConverter
        );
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
        return DebugPlugin.getResourceByName("title");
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
        this.enabled = true;
    }

    @Override
    public void disable() {
        this.enabled = false;
    }

    @Override
    public List<UserActionView> createUserActionViews() {
        return null;
    }

    @Override
    public GroupActionView createGroupActionView() {
        return null;
    }

    /**
     * The view controller receives a message only when isDebug() returns true; otherwise the call
     * does nothing.
     */
    public void onProtoMessageReceived(MessageType messageType, byte data[]) {
        if (DebugPlugin.isDebug()) {
            viewController.onProtoMessageReceived(messageType, data);
        }
    }

    public void onProtoMessageSent(MessageType messageType, MessageLite.Builder proto) {
        if (DebugPlugin.isDebug()) {
            viewController.onProtoMessageSent(messageType, proto);
        }
    }

}
