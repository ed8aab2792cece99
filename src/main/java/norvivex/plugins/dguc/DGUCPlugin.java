/*
 * Hosts a dynamic-call feature as a plugin. enable initializes and starts a DynamicCallService,
 * then builds the view and registers its observers; disable undoes these steps in reverse. The
 * remaining public methods pass their arguments straight to that one service instance. The display
 * name comes from a locale-specific resource bundle, and getIcon, getProtocolHandler,
 * getSettingsView and both action-view factories return null.
 */
package norvivex.plugins.dguc;

import java.util.List;
import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.Globals;
import norvivex.model.Channel;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.settings.SettingsPresenter;

public class DGUCPlugin extends Plugin {

    /**
     * Resolves to the base name "norvivex.plugins.dguc.dguc".
     */
    private static final String RESOURCE_BASE_NAME = DGUCPlugin.class.getPackage().getName() + ".dguc";
    /**
     * Loaded once, when the class initializes, using the locale from Globals at that moment.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle(RESOURCE_BASE_NAME, Globals.getLocale());

    /**
     * Null before enable and after disable, so getView returns null while the plugin is off.
     */
    private DGUCPluginView view;

    /**
     * Created with the plugin and kept across enable/disable cycles, so disable resets it rather
     * than discarding it.
     */
    private final DynamicCallService dynamicCallService = new DynamicCallService();

    {
        mWeight = 300;
    }

    /**
     * Any lookup failure, such as a missing key, returns the key itself; a missing "title" entry
     * makes getName return "title".
     */
    public static String getResourceByName(String name) {
        try {
            return bundle != null ? bundle.getString(name) : name;
        }
        catch (Exception e) {
            return name;
        }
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
        return getResourceByName("title");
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
        // The service is initialized and started before the view exists.
        dynamicCallService.init();
        dynamicCallService.start();

        view = new DGUCPluginView();
        view.registerObservers();

        enabled = true;
    }

    @Override
    public void disable() {
        // Dereferences view, so disable must follow a successful enable.
        view.unregisterObservers();
        view = null;

        enabled = false;

        // The service is stopped only after the view's observers are removed.
        dynamicCallService.stop();
        dynamicCallService.reset();
    }

    @Override
    public List<UserActionView> createUserActionViews() {
        return null;
    }

    @Override
    public GroupActionView createGroupActionView() {
        return null;
    }

    public void createDynamicCall(DynamicCall dynamicCall, boolean startPtt) {
        dynamicCallService.createDynamicCall(dynamicCall, startPtt);
    }

    public DynamicCall getDynamicCall(Channel channel) {
        return dynamicCallService.getDynamicCall(channel);
    }

    public DynamicCall getDynamicCall(String callId) {
        return dynamicCallService.getDynamicCall(callId);
    }

    public DynamicCall getDynamicCallByChannelName(String channelName) {
        return dynamicCallService.getDynamicCallByChannelName(channelName);
    }

    /**
     * The boxed Integer lets a null channel id pass through to the service unchanged.
     */
    public void removeDynamicCall(String callId, Integer channelToMoveId) {
        dynamicCallService.removeDynamicCall(callId, channelToMoveId);
    }

    public void removeCallIdToStartPtt(String callId) {
        dynamicCallService.removeCallIdToStartPtt(callId);
    }

    public Channel getChannel(DynamicCall dynamicCall) {
        return dynamicCallService.getChannel(dynamicCall);
    }

    public long getTimeToEnd(DynamicCall dynamicCall) {
        return dynamicCallService.getTimeToEnd(dynamicCall);
    }

}
