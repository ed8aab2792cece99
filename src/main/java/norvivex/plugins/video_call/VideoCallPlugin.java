/*
 * Plugin entry point for video calls. Enable builds the stream puller, the stream and event
 * services, the controller and the protocol handler, then wires the controller into the puller and
 * the event service; disable detaches and releases them. Static helpers give other code localized
 * strings, a per-user call permission check and the current call status, finding the plugin
 * through the plugin manager. getView and createUserActionViews use the controller, so they need
 * the plugin to be enabled.
 */
package norvivex.plugins.video_call;

import java.awt.Dimension;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.bridge.BridgePlugin;
import norvivex.plugins.video_call.model.VideoCall;
import norvivex.plugins.video_call.model.VideoCallState;
import norvivex.plugins.video_call.service.EventService;
import norvivex.plugins.video_call.service.EventServiceStoredImpl;
import norvivex.plugins.video_call.service.StreamService;
import norvivex.plugins.video_call.service.StreamServiceStoredImpl;
import norvivex.plugins.video_call.stream.input.StreamPuller;
import norvivex.plugins.video_call.stream.input.StreamPullerImpl;
import norvivex.plugins.video_call.stream.input.payload_reader.RtpH264PayloadReader;
import norvivex.plugins.video_call.stream.input.payload_reader.RtpOpusPayloadReader;
import norvivex.plugins.video_call.view.VideoCallUserActionView;
import norvivex.settings.SettingsPresenter;

public class VideoCallPlugin extends Plugin {
    /**
     * The bundle is looked up once, by this class's fully qualified name. getBundle throws, rather
     * than returning null, when no matching bundle exists.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(VideoCallPlugin.class.getName());

    public static final int FPS = 30;
    private EventService eventService;
    private VideoCallController controller;
    private StreamService streamService;
    private StreamPuller streamPuller;
    private VideoCallProtocolHandler protocolHandler;

    public VideoCallPlugin() {
        // This is the highest weight an int can hold.
        mWeight = Integer.MAX_VALUE;
    }

    @Override
    public Node getView() {
        return controller.getVideoCallScreen();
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
        return protocolHandler;
    }

    @Override
    public SettingsPresenter getSettingsView() {
        return null;
    }

    @Override
    public void enable() {
        streamPuller = new StreamPullerImpl(new Dimension(640, 480), Globals.SERVICE.getAudioEngine());
        // The puller is built first, because the stream service wraps it together with an H.264
        // video payload reader and an Opus audio payload reader.
        streamService = new StreamServiceStoredImpl(streamPuller, new RtpH264PayloadReader(), new RtpOpusPayloadReader());
        eventService = new EventServiceStoredImpl(Globals.SERVICE.getConnectionManager(), Globals.SERVICE.getUserManager());
        controller = VideoCallController.build(streamService, eventService);
        // The controller receives decoded frames from the puller, and state changes and actions
        // from the event service. Disable undoes both registrations.
        streamPuller.addListener(controller);
        eventService.registerObserver(controller);
        protocolHandler = new VideoCallProtocolHandler(eventService, streamService);

        enabled = true;
    }

    @Override
    public void disable() {
        // The enabled guard means a second disable, or a disable before any enable, does nothing.
        if (enabled) {
            streamPuller.removeListener(controller);
            eventService.unregisterObserver(controller);
            streamPuller.onStop();

            eventService = null;
            streamPuller = null;
            controller = null;
            streamService = null;

            enabled = false;
        }
    }

    @Override
    public List<UserActionView> createUserActionViews() {
        return Collections.singletonList(new VideoCallUserActionView(controller));
    }

    @Override
    public GroupActionView createGroupActionView() {
        return null;
    }

    public static String getResourceByName(String name) {
        try {
            // getString throws for a missing key, and the catch returns the key itself, so
            // getResourceByName("stop") yields "stop" when the bundle lacks that key.
            return BUNDLE != null ? BUNDLE.getString(name) : name;
        } catch (Exception ignored) {
            return name;
        }
    }

    public static boolean isVideoAllowed(User user) {
        // A user may be called only if visible, online, from the server, and with config
        // "allow_rv" equal to "1". A user with no such key counts as allowed, because the default
        // is "1".
        return user.isVisible() && user.isOnline() && user.getConfigOrDefault("allow_rv", "1").equals("1") && BridgePlugin.isUserFromServer(user);
    }

    public static boolean isInCall() {
        VideoCallPlugin plugin = Globals.SERVICE.getPluginManager().getPlugin(VideoCallPlugin.class);
        // Returns false when the plugin is not found or no call is current.
        return plugin != null && plugin.eventService.getCurrentCall() != null;
    }

    public static boolean hasActiveCall() {
        // Unlike isInCall, this has no null check on the plugin lookup. It returns true only when
        // there is a current call and its state is Active.
        VideoCall videoCall = Globals.SERVICE.getPluginManager().getPlugin(VideoCallPlugin.class).eventService.getCurrentCall();
        return videoCall != null && videoCall.getState() == VideoCallState.Active;
    }
}
