/*
 * Central client object that owns the shared model manager, the audio engine, the plugin manager
 * and the map of registered observers. connectToServer starts audio, builds fresh host objects,
 * the connection and the protocol, attaches each service's protocol handler and starts the client
 * thread. The connection and protocol report back through the two hosts, whose posted messages
 * update shared fields and the manager and reach observers. updateConnectionState turns the raw
 * connection state plus the sync flag into the service state, restarting the client when a
 * reconnect is allowed and otherwise calling disconnectFromServer, which tears everything down in
 * a fixed order.
 */
package norvivex.service;

import com.google.common.eventbus.EventBus;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.scene.Node;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.audio.AudioEngine;
import norvivex.audio.AudioEngineFactory;
import norvivex.dc.common.ExceptionUtils;
import norvivex.model.Channel;
import norvivex.model.GeoPoint;
import norvivex.model.Ptt;
import norvivex.model.User;
import norvivex.notifications.NotificationManager;
import norvivex.notifications.NotificationSummaryWrapper;
import norvivex.plugins.ProtocolHandler;
import norvivex.server_notifications.ServerNotificationManager;
import norvivex.service.plugin.PluginConfig;
import norvivex.service.plugin.NorvivexPluginManager;
import norvivex.service.version.VersionService;

// NorvivexService holds all objects used by the client and as such is the base for all
// communication with it
public class NorvivexService {
    private static final Logger LOGGER = LogManager.getLogger(NorvivexService.class.getName());

    private static final int MAX_KNOWN_INDEX = 7;
    /**
     * connectToServer waits at most this long on join; the wait ends sooner only if the audio
     * thread finishes, and setup continues after the timeout whether or not audio is running.
     */
    private static final int AUDIO_THREAD_START_DELAY = 100;              //in ms, time given for audio thread to start

    /**
     * One object serves as channel, user, PTT, connection, server and server-notification manager,
     * so every getter below hands out this same instance, and the hosts write into it.
     */
    private final NorvivexServiceManager mManager = new NorvivexServiceManager();
    private final AudioEngine mAudioEngine = AudioEngineFactory.newAudioEngine();
    private final NorvivexPluginManager mPluginManager = new NorvivexPluginManager(new PluginConfig(), mManager);
    /**
     * Keyed by the observer itself, so registering the same observer twice leaves one entry; the
     * concurrent map lets observers be added or removed while a broadcast iterates values()
     * without a ConcurrentModificationException.
     */
    private final ConcurrentHashMap<Object, ServiceObserver> mObservers = new ConcurrentHashMap<>();
    /**
     * Fixed at construction; connectToServer walks it to collect protocol handlers.
     */
    private final List<Service> services;
    /**
     * The client, protocol and both thread references are created by connectToServer and set to
     * null again by disconnectFromServer; a reconnect replaces mClientThread with a new thread.
     */
    private NorvivexConnection mClient;
    private NorvivexProtocol mProtocol;
    private Thread mAudioThread;
    private Thread mClientThread;

    /**
     * Raw state last reported by the connection host; mServiceState is derived from it and is what
     * callers and observers see.
     */
    private int mConnectionState = CONNECTION_STATE_DISCONNECTED;
    /**
     * Set by the protocol host; a raw SYNCHRONIZING state only becomes CONNECTED once this is
     * true.
     */
    private boolean mSynced = false;

    /**
     * Shared by mConnectionState and mServiceState; RECONNECTING and CONNECTED reach mServiceState
     * only through updateConnectionState.
     */
    public static final int CONNECTION_STATE_DISCONNECTED = 0;
    public static final int CONNECTION_STATE_CONNECTING = 1;
    public static final int CONNECTION_STATE_SYNCHRONIZING = 2;
    public static final int CONNECTION_STATE_CONNECTED = 3;
    public static final int CONNECTION_STATE_RECONNECTING = 4;

    private int mServiceState = CONNECTION_STATE_DISCONNECTED;

    private ServiceConnectionHost mConnectionHost;
    private ServiceProtocolHost mProtocolHost;
    private ServiceAudioOutputHost mAudioOutputHost;
    /**
     * Written by the protocol host's setError; connectToServer resets the type to 0 but leaves the
     * reason as it was.
     */
    private int mLastErrorType;
    private String mLastErrorReason;
    /**
     * Becomes true once CONNECTED is reached and is cleared by disconnect and by a teardown from a
     * connected state; while true, a raw DISCONNECTED triggers a reconnect instead of a teardown.
     */
    private boolean mReconnect = false;

    /**
     * Wraps mManager and is what getNotificationManager returns, unlike the other getters, which
     * return mManager directly.
     */
    private NotificationManager notificationSummaryWrapper;

    public NorvivexService() {

        List<Service> services = new ArrayList<>();
        services.add(new VersionService());

        notificationSummaryWrapper = new NotificationSummaryWrapper(mManager);

        // Only the unmodifiable view is kept and the local list is never handed out, so the set of
        // services cannot change after construction.
        this.services = Collections.unmodifiableList(services);
    }

    public int getLastErrorType() {
        return mLastErrorType;
    }

    public String getLastErrorReason() {
        return mLastErrorReason;
    }

    /**
     * True only when the derived state is CONNECTED, meaning the raw state was SYNCHRONIZING and
     * the protocol reported sync.
     */
    public boolean isConnected() {
        return mServiceState == CONNECTION_STATE_CONNECTED;
    }

    /**
     * Any ServiceObserver is accepted; the broadcasts pick out ConnectionObserver or UserObserver
     * with instanceof.
     */
    public void registerObserver(ServiceObserver observer) {
        mObservers.put(observer, observer);
    }

    public void unregisterObserver(ServiceObserver observer) {
        mObservers.remove(observer);
    }

    public interface PluginManager {
        void startPlugin(Plugin plugin);
        void stopPlugin(Plugin plugin);

        enum Plugin {
            History,
            Ofs,
            DUMMY
        }
    }

    public NorvivexPluginManager getPluginManager() {
        return mPluginManager;
    }

    public ChannelManager getChannalManager() {
        return mManager;
    }

    public UserManager getUserManager() {
        return mManager;
    }

    public PttManager getPttManager() {
        return mManager;
    }

    public ConnectionManager getConnectionManager() {
        return mManager;
    }

    public ServerManager getServerManager() {
        return mManager;
    }

    public NotificationManager getNotificationManager() {
        return notificationSummaryWrapper;
    }

    public ServerNotificationManager getServerNotificationManager() {
        return mManager;
    }

    public AudioEngine getAudioEngine() {
        return mAudioEngine;
    }

    /**
     * Null before the first connectToServer and again after disconnectFromServer.
     */
    public NorvivexProtocolHost getHost() {
        return mProtocolHost;
    }
    
    /**
     * Audio is started first and given a bounded head start; an interrupt during that wait is only
     * logged. New hosts are built on every call, and each service's handler is added before the
     * client thread starts, so the protocol has them before the connection runs. Plugins get
     * onBeforeConnected only after the client thread is already started.
     */
    public void connectToServer(String host, int port, String username, String password) {
        mLastErrorType = 0;
        mAudioThread = mAudioEngine.start();
        try {
            mAudioThread.join(AUDIO_THREAD_START_DELAY);
        } catch (InterruptedException exception) {
            LOGGER.error(ExceptionUtils.buildStackTrace(exception));
        }

        mConnectionHost = new ServiceConnectionHost();
        mProtocolHost = new ServiceProtocolHost();
        mAudioOutputHost = new ServiceAudioOutputHost();
        mClient = new NorvivexConnection(mConnectionHost, host, port, username, password, "", "");
        mProtocol = new NorvivexProtocol(mProtocolHost, mClient, mAudioEngine, mManager.getPtt());
        for(Service service : services){
            ProtocolHandler protocolHandler = service.getProtocolHandler();
            // Services without a protocol handler are skipped.
            if(protocolHandler != null) {
                mProtocol.addProtocolHandler(protocolHandler);
            }
        }
        mClientThread = mClient.start(mProtocol);
        mPluginManager.onBeforeConnected(mProtocol);
    }
    
    /**
     * Only clears the reconnect flag and asks the client to disconnect. When the connection next
     * reports DISCONNECTED, updateConnectionState takes the non-reconnect branch and so reaches
     * disconnectFromServer.
     */
    public void disconnect() {
        mReconnect = false;
        if (mClient != null) {
            mClient.disconnect();
        }
    }

    /**
     * Teardown order: plugins are told first, the hosts are disabled and dropped, the state is
     * reset, then the protocol is stopped, the client disconnected, the client thread joined,
     * audio stopped and joined, and plugins told last.
     */
    public void disconnectFromServer() {
    	
    	mPluginManager.onBeforeDisconnected();
    	
        if(mConnectionHost != null) {
            mConnectionHost.disable();
            mConnectionHost = null;
        }

        if(mProtocolHost != null) {
            mProtocolHost.disable();
            mProtocolHost = null;
        }

        if(mAudioOutputHost != null) {
            mAudioOutputHost.disable();
            mAudioOutputHost = null;
        }

        // Both branches reset the two state fields. Only a change away from a non-disconnected state
        // also clears the reconnect flag, resets the manager and notifies observers, so a repeated
        // call does not repeat those.
        if (mServiceState == CONNECTION_STATE_DISCONNECTED ) {
            mServiceState = CONNECTION_STATE_DISCONNECTED;
            mConnectionState = CONNECTION_STATE_DISCONNECTED;
            // When this is reached from updateConnectionState, mServiceState is already
            // DISCONNECTED, so this nested call sees no change and does not call
            // disconnectFromServer again.
            updateConnectionState();
        } else {
            mReconnect = false;
            mServiceState = CONNECTION_STATE_DISCONNECTED;
            mConnectionState = CONNECTION_STATE_DISCONNECTED;

            // mServiceState was already set to DISCONNECTED just above, so updateConnectionState
            // sees no change here; that is why onDisconnected and the observer notification are
            // done explicitly below.
            updateConnectionState();
            mManager.onDisconnected();

            // Runs on the JavaFX application thread and reads mServiceState when it runs, not when
            // it was posted.
            Platform.runLater(() -> {
                for(ServiceObserver observer : mObservers.values()) {
                    if (observer instanceof ConnectionObserver) {
                        ((ConnectionObserver) observer).onConnectionStateChanged(mServiceState);
                    }
                }
            });
        }

        if(mProtocol != null) {
            mProtocol.stop();
            mProtocol = null;
        }

        if(mClient != null) {
            mClient.disconnect();
            mClient = null;
        }
        
        if(mClientThread != null) {
            try {
                // Waits without a time limit for the client thread to end; if this wait is
                // interrupted, the client thread is interrupted and its reference is dropped
                // anyway.
                mClientThread.join();
            } catch (InterruptedException e) {
                mClientThread.interrupt();
            }
            mClientThread = null;
        }
                
        // prepareToStop is called before stop, and the audio thread is joined only after both.
        mAudioEngine.prepareToStop();
        mAudioEngine.stop();

        if(mAudioThread != null) {
            try {
                mAudioThread.join();
            } catch (InterruptedException e) {
                //NOP
            }
            mAudioThread = null;
        }

        mPluginManager.onDisconnected();
    }

    public int getServiceState() {
        return mServiceState;
    }

    /**
     * Empty marker type, so one map can hold every kind of observer.
     */
    public interface ServiceObserver {
    }

    public interface ConnectionObserver extends ServiceObserver {
        void onConnectionStateChanged(int state);
        void onError(int type, String reason);
    }

    public interface ChannelManager {
        Collection<Channel> getChannels();
        Channel getChannel(int id);
        Channel getCurrentChannel();
        int getDefaultChannelIdForCurrentUser();
        int getDefaultChannelId(User user);

        void registerChannelObserver(ChannelObserver observer);
        void unregisterChannelObserver(ChannelObserver observer);

        void joinChannel(int channelId);
        void joinChannelIfPossible(int channelId);
        void toggleMuteChannel(int channelId);
    }

    public interface ChannelObserver extends ServiceObserver {
        void onChannelAdded(Channel channel);
        void onChannelUpdated(Channel channel);
        void onChannelRemoved(Channel channel);
    }

    /**
     * Default no-op methods let an implementation override only the events it needs; only
     * userAdded is broadcast here.
     */
    public interface UserObserver extends ServiceObserver {
        default void onUserAdded(User user) {}
        default void onUserUpdated(User user) {}
        default void onUserRemoved(User user) {}
        default void onUsersAdded(Collection<User>users){}
    }

    public interface UserManager {
        Collection<User> getUsers();
        Collection<User> getVisibleUsers();
        User getUserByName(String name);
        User getUser(int id);

        void registerUserObserver(UserObserver observer);
        void unregisterUserObserver(UserObserver observer);

        void toggleMuteUser(int id);
        void toggleFavoriteUser(int id);
        void showOnMap(int id);

        User getCurrentUser();

        EventBus getEventBus();
    }

    public interface PttManager {
        Ptt getPtt();

        boolean canRequestOrTogglePtt();

        void requestOrTogglePtt(boolean done, boolean cancelRequest);

        void togglePtt(boolean toggle, boolean force);
    }

    public interface WindowProvider {
        void addToolbarButton(Node toolbarItem, int position);
        void removeToolbarButton(Node toolbarItem);

        void addTab(Node tab, String title, int position);
        void removeTab(Node tab);
    }

    public interface MapProvider {
        void showLocation(GeoPoint pos);
    }

    public interface ConnectionManager {
        String getConnectedHost();
        boolean isCryptStateInitialized();
        void sendMessage(MessageType type, MessageLite.Builder msg);

        boolean isUdpUsed();
    }

    public interface ServerConfigObserver {
        void onServerConfigChanged(String key);
    }

    public interface ServerManager {
        void registerServerConfigObserver(ServerConfigObserver observer);
        void unregisterServerConfigObserver(ServerConfigObserver observer);

        String getConfig(String key);
        String getConfigOrDefault(String key, String defaultValue);
        void putConfig(String key, String value);
        /**
         * The protocol host writes server-pushed config values through this method rather than
         * putConfig.
         */
        void putConfigSilent(String key, String value);
        void removeConfig(String key);
        Set<String> keySet();

        int getServerId();
        void setServerId(int id);
    }

    /**
     * Adds nothing to AbstractHost; it is created and disabled together with the other two hosts.
     */
    private class ServiceAudioOutputHost extends AbstractHost {

    }

    /**
     * Each callback packs its work into a message handed to post: process holds the state change
     * and broadcast the reaction for one observer, with most broadcast bodies left empty.
     */
    class ServiceProtocolHost extends AbstractHost implements NorvivexProtocolHost {
        @Override
        public void channelAdded(final Channel channel) {
            post(new ServiceProtocolMessage() {
                @Override
                protected void process() {
                    mManager.addChannel(channel);
                    LOGGER.info("channelAdded");
                }

                @Override
                protected void broadcast(ServiceObserver observer) {
                }
            });
        }

        @Override
        public void channelRemoved(final int channelId) {
            post(new ServiceProtocolMessage() {
                @Override
                protected void process() {
                    mManager.removeChannel(channelId);
                }

                @Override
                protected void broadcast(ServiceObserver observer) {
                }
            });
        }

        @Override
        public void setError(final String reason, final int type) {
            post(new ServiceProtocolMessage() {
                @Override
                protected void process() {
                    // Stored before the broadcast so observers handling onError can also read
                    // getLastErrorType and getLastErrorReason.
                    mLastErrorType = type;
                    mLastErrorReason = reason;
                    LOGGER.error("setError" + reason + " " + type);
                    if(type > MAX_KNOWN_INDEX) {
                    }
                }

                @Override
                protected void broadcast(ServiceObserver observer) {
                    if (observer instanceof ConnectionObserver) {
                        ((ConnectionObserver) observer).onError(type, reason);
                    }
                }
            });
        }

        /**
         * Re-derives the state after storing the flag; for example raw SYNCHRONIZING with status
         * true yields CONNECTED.
         */
        @Override
        public void setSynchronized(final boolean status) {
            post(new ServiceProtocolMessage() {
                @Override
                protected void process() {
                    mSynced = status;
                    updateConnectionState();
                }
            });
        }

        @Override
        public void userAdded(final User user) {
            post(new ServiceProtocolMessage() {
                @Override
                protected void process() {
                    mManager.addUser(user);
                    LOGGER.info("userAdded");
                }

                @Override
                protected void broadcast(ServiceObserver observer) {
                    if (observer instanceof UserObserver) {
                        ((UserObserver) observer).onUserAdded(user);
                    }
                }
            });
        }



        @Override
        public void userRemoved(final int userId) {
            post(new ServiceProtocolMessage() {
                @Override
                protected void process() {
                    LOGGER.info("userRemoved");
                }

                @Override
                protected void broadcast(ServiceObserver observer) {
                }
            });
        }

        @Override
        public void userUpdated(final int userId) {
            post(new ServiceProtocolMessage() {
                @Override
                protected void process() {
                    mManager.updateUser(userId);
                }

                @Override
                protected void broadcast(ServiceObserver observer) {
                }
            });
        }

        @Override
        public void pttUpdate() {
            post(new ServiceProtocolMessage() {
                @Override
                protected void process() {
                    mManager.getPtt().notifyListeners();
                }

                @Override
                protected void broadcast(ServiceObserver observer) {
                }
            });
        }

        @Override
        public void enablePlugin(boolean enable, final Class classToEnable) {
            post(new ServiceProtocolMessage() {
                @Override
                protected void process() {
                    if (enable) {
                        mPluginManager.enablePlugin(classToEnable);
                    } else {
                        mPluginManager.disablePlugin(classToEnable);
                    }
                }

                @Override
                protected void broadcast(ServiceObserver observer) {
                }
            });
        }

        @Override
        public void serverConfigChanged(final String key, final String value) {
            post(new ServiceProtocolMessage() {
                @Override
                protected void process() {
                    mManager.putConfigSilent(key, value);
                }

                @Override
                protected void broadcast(ServiceObserver observer) {
                }
            });
        }

        /**
         * Calls the manager directly instead of going through post, so the server id is set on
         * whatever thread delivers this callback.
         */
        @Override
        public void serverIdReceived(int id) {
            mManager.setServerId(id);
        }

        @Override
        public void onServerNotificationSent(long notificationId, List<User> users) {
            post(new ServiceProtocolMessage() {
                @Override
                protected void process() {
                    mManager.onServerNotificationSent(notificationId, users);
                }

                @Override
                protected void broadcast(ServiceObserver observer) {

                }
            });
        }

        /**
         * Two overloads forward a received notification to the manager, one with a map of extra
         * values and one with raw bytes.
         */
        @Override
        public void onServerNotificationReceived(String notificationId, HashMap<String, String> extra, int userId) {
            post(new ServiceProtocolMessage() {
                @Override
                protected void process() {
                    mManager.onServerNotificationReceived(notificationId, extra, userId);
                }

                @Override
                protected void broadcast(ServiceObserver observer) {

                }
            });
        }

        @Override
        public void onServerNotificationReceived(String notificationId, byte[] data, int userId) {
            post(new ServiceProtocolMessage() {
                @Override
                protected void process() {
                    mManager.onServerNotificationReceived(notificationId, data, userId);
                }

                @Override
                protected void broadcast(ServiceObserver observer) {

                }
            });
        }

        /**
         * Supplies the service's shared observer map to every message posted by this host.
         */
        abstract class ServiceProtocolMessage extends ProtocolMessage {

            @Override
            protected Iterable<ServiceObserver> getObservers() {
                return mObservers.values();
            }

        }
    }

    class ServiceConnectionHost extends AbstractHost implements NorvivexConnectionHost {
        /**
         * Stores the raw state, then lets updateConnectionState derive the visible state and run
         * any side effects.
         */
        @Override
        public void setConnectionState(final int state) {
            post(new ServiceProtocolMessage() {
                @Override
                protected void process() {
                    mConnectionState = state;
                    updateConnectionState();
                }
            });
        }

        @Override
        public void setError(final String error) {
            post(new ServiceProtocolMessage() {
                @Override
                protected void process() {
                    LOGGER.info("Connection error: " + error);
                }

                @Override
                protected void broadcast(ServiceObserver observer) {
                }
            });
        }

        /**
         * Same observer source as the protocol host's message class, so connection messages reach
         * the same observers.
         */
        abstract class ServiceProtocolMessage extends ProtocolMessage {
            @Override
            protected Iterable<ServiceObserver> getObservers() {
                return mObservers.values();
            }
        }
    }

    /**
     * Trace: raw CONNECTING gives CONNECTING; raw SYNCHRONIZING with mSynced false gives
     * SYNCHRONIZING; setSynchronized(true) then gives CONNECTED, which calls onConnected and
     * enables reconnect. A later raw DISCONNECTED gives RECONNECTING while reconnect is allowed,
     * else DISCONNECTED and a full teardown.
     */
    private void updateConnectionState() {
        int oldState = mServiceState;

        switch (mConnectionState) {
            case CONNECTION_STATE_DISCONNECTED: {
                if (mReconnect) {
                    mServiceState = CONNECTION_STATE_RECONNECTING;
                    // reconnect timer started, time = 500ms
                    mClient.setWaitObjects(mClientThread, 500);
                    // restart connection on an empty model, which the new session fills and
                    // synchronizes again
                    mProtocol.clear();
                    // A stale true here would let the new session's first raw SYNCHRONIZING report
                    // CONNECTED before it has synced.
                    mSynced = false;
                    // Replaces the thread reference without joining the old thread; the old thread
                    // and the 500 ms wait were passed to the client just above.
                    mClientThread = mClient.start(mProtocol);
                } else {
                    mServiceState = CONNECTION_STATE_DISCONNECTED;
                }
                break;
            }
            case CONNECTION_STATE_CONNECTING: {
                mServiceState = CONNECTION_STATE_CONNECTING;
                break;
            }
            case CONNECTION_STATE_SYNCHRONIZING: {
                // Both the raw state and the sync flag trigger this method, so CONNECTED is
                // reached whichever of the two arrives last.
                mServiceState = (mSynced ? CONNECTION_STATE_CONNECTED : CONNECTION_STATE_SYNCHRONIZING);
                break;
            }
            default: {
                // Any raw value other than 0 to 2 lands here and leaves mServiceState unchanged,
                // so nothing below fires.
                LOGGER.error("Unexisting Connection State recieved");
                break;
            }
        }

        // Side effects and notifications run only on an actual change, so repeated reports of the
        // same state are ignored.
        if (oldState != mServiceState) {
            LOGGER.warn("Connection state changed to " + mServiceState);
            if (mServiceState == CONNECTION_STATE_CONNECTED) {
                mManager.onConnected(mClient, mProtocol.getCurrentUser());
                mPluginManager.onConnected();
                mReconnect = true;
            } else if (mServiceState == CONNECTION_STATE_DISCONNECTED) {
                // disconnectFromServer then finds the state already DISCONNECTED, so the manager's
                // onDisconnected is not called a second time in this path.
                mManager.onDisconnected();
                disconnectFromServer();
            } else if (mServiceState == CONNECTION_STATE_RECONNECTING) {
                mManager.onReconnecting();
            }

            // Observers are notified after the side effects above, on the JavaFX application
            // thread.
            Platform.runLater(() -> {
                for (ServiceObserver observer : mObservers.values()) {
                    if(observer instanceof ConnectionObserver) {
                        ((ConnectionObserver)observer).onConnectionStateChanged(mServiceState);
                    }
                }
            });
        }
    }


}
