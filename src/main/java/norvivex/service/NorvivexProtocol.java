package norvivex.service;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import de.vontis.vontis.NorvivexProto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.Globals;
import norvivex.audio.AudioEngine;
import norvivex.audio.AudioListener;
import norvivex.dc.common.ExceptionUtils;
import norvivex.model.Channel;
import norvivex.model.GeoPoint;
import norvivex.model.Ptt;
import norvivex.model.User;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.debug.DebugPlugin;
import norvivex.plugins.encryption.EncryptionPlugin;
import norvivex.plugins.encryption.EncryptionProvider;
import norvivex.plugins.video_call.VideoCallProtocolHandler;

/**
 * Handles every message the server sends: keeps the channel and user models, reports them to the
 * host, sets up the crypt state and pinging, feeds received voice to the audio engine and hands
 * each message to the registered protocol handlers. TCP messages arrive on the connection's TCP
 * reader thread, voice packets on its UDP reader thread.
 */
public class NorvivexProtocol implements ProtocolProvider, ProtocolContext {

    private static final Logger LOGGER = LogManager.getLogger(NorvivexProtocol.class.getName());

    /**
     * How long voice keeps using UDP after the server last echoed a UDP ping (pings go every 2 s).
     */
    private static final int UDP_PING_TIMEOUT = 5000;

    private static final int UDP_TYPE_VIDEO_CALL = 0;
    private static final int UDP_TYPE_PING = 1;
    private static final int UDP_TYPE_ENCRYPTED_VOICE = 2;

    private final NorvivexProtocolHost host;
    private final NorvivexConnection connection;
    private final AudioEngine audioEngine;
    private final Ptt ptt;
    private final List<ProtocolHandler> handlers = new CopyOnWriteArrayList<>();

    private final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
    /**
     * Keyed by user id, like the service manager's users.
     */
    private final Map<Integer, User> users = new ConcurrentHashMap<>();

    private volatile User currentUser;
    private Channel currentChannel;
    private Thread pingThread;

    /**
     * Records while PTT is granted, whether the server granted it or it was toggled locally.
     */
    private final Ptt.OnPttChangeListener pttListener = new Ptt.OnPttChangeListener() {
        @Override
        public void onPttChange(Ptt changed) {
            if (changed.isChanged(Ptt.GRANTED_CHANGED)) {
                audioEngine.startRecordingManaged(changed.isGranted(), 0);
            }
        }
    };

    public NorvivexProtocol(NorvivexProtocolHost host, NorvivexConnection connection, AudioEngine audioEngine, Ptt ptt) {
        this.host = host;
        this.connection = connection;
        this.audioEngine = audioEngine;
        this.ptt = ptt;
        ptt.addOnPttChangeListener(pttListener);
    }

    @Override
    public void addProtocolHandler(ProtocolHandler handler) {
        if (handler != null) {
            handlers.add(handler);
        }
    }

    @Override
    public void removeProtocolHandler(ProtocolHandler handler) {
        if (handler != null) {
            handlers.remove(handler);
        }
    }

    public void stop() {
        ptt.removeOnPttChangeListener(pttListener);
        if (pingThread != null) {
            pingThread.interrupt();
            pingThread = null;
        }
    }

    /**
     * Forgets the channels and users before a reconnect: the server sends its own again.
     */
    public void clear() {
        channels.clear();
        users.clear();
        currentUser = null;
    }

    /**
     * @param type the message type's wire id (its ordinal)
     */
    public void processTcp(short type, byte[] message) {
        if (type < 0 || type >= MessageType.values().length) {
            LOGGER.warn("Unknown message type " + type);
            return;
        }
        MessageType messageType = MessageType.values()[type];

        if (DebugPlugin.isDebug()) {
            Globals.SERVICE.getPluginManager().getPlugin(DebugPlugin.class).onProtoMessageReceived(messageType, message);
        }

        try {
            switch (messageType) {
                case UDPTunnel:
                    processVoice(message, message.length);
                    break;
                case Reject:
                    NorvivexProto.Reject reject = NorvivexProto.Reject.parseFrom(message);
                    host.setError(reject.getReason(), reject.getType().getNumber());
                    break;
                case CryptSetup:
                    processCryptSetup(NorvivexProto.CryptSetup.parseFrom(message));
                    break;
                case ChannelState:
                    processChannelState(NorvivexProto.ChannelState.parseFrom(message));
                    break;
                case ChannelRemove:
                    processChannelRemove(NorvivexProto.ChannelRemove.parseFrom(message));
                    break;
                case UserState:
                    processUserState(NorvivexProto.UserState.parseFrom(message));
                    break;
                case UserRemove:
                    processUserRemove(NorvivexProto.UserRemove.parseFrom(message));
                    break;
                case ServerSync:
                    processServerSync(NorvivexProto.ServerSync.parseFrom(message));
                    break;
                case ServerRecord:
                    processServerRecord(NorvivexProto.ServerRecord.parseFrom(message));
                    break;
                case PttUpdate:
                    processPttUpdate(NorvivexProto.PttUpdate.parseFrom(message));
                    break;
                case Notification:
                    processNotification(NorvivexProto.Notification.parseFrom(message));
                    break;
                default:
                    // Version, Ping, PermissionQuery and the rest are left to the handlers.
                    break;
            }
        } catch (InvalidProtocolBufferException e) {
            LOGGER.error(String.format("Malformed %s message. %s", messageType, ExceptionUtils.buildStackTrace(e)));
        }

        for (ProtocolHandler handler : handlers) {
            handler.handleMessage(messageType, message, this);
        }
    }

    /**
     * @param buffer a datagram, already transport-decrypted
     */
    public void processUdp(byte[] buffer, int length) {
        if (length > 0 && ((buffer[0] >> 5) & 0x07) == UDP_TYPE_PING) {
            // The server echoes our ping: UDP works both ways.
            connection.refreshUdpLimit(System.currentTimeMillis() + UDP_PING_TIMEOUT);
            return;
        }
        processVoice(buffer, length);
    }

    /**
     * A voice packet is the flags byte, the talker's session, a sequence number, the payload
     * length and the payload.
     */
    private void processVoice(byte[] buffer, int length) {
        if (length < 1) {
            return;
        }
        if (((buffer[0] >> 5) & 0x07) == UDP_TYPE_VIDEO_CALL) {
            // Video call media (RTP) go to the video call plugin's handler, not to the audio engine.
            for (ProtocolHandler handler : handlers) {
                if (handler instanceof VideoCallProtocolHandler) {
                    ((VideoCallProtocolHandler) handler).handleVideoPacket(buffer, length, this);
                }
            }
            return;
        }
        byte[] packet = Arrays.copyOf(buffer, length);
        PacketDataStream stream = new PacketDataStream(packet);

        if (((packet[0] >> 5) & 0x07) == UDP_TYPE_ENCRYPTED_VOICE) {
            EncryptionProvider encryptionProvider = Globals.SERVICE.getPluginManager().getPlugin(EncryptionPlugin.class);
            stream = encryptionProvider == null ? null : encryptionProvider.decrypt(stream, true);
            if (stream == null) {
                return;
            }
        }

        stream.skip(1);
        int session = (int) stream.readLong();
        int sequence = (int) stream.readLong();
        stream.readLong();

        User user = getOnlineUser(session);
        if (user == null || user.isMuted() || user.getChannel() == null || user.getChannel().isMuted()) {
            return;
        }

        byte[] frame = new byte[stream.left()];
        stream.dataBlock(frame, frame.length);
        audioEngine.addFrameToBuffer(session, frame, sequence);

        for (AudioListener listener : audioEngine.getAudioListeners()) {
            listener.onVoiceReceived(packet, user, user.getChannel());
        }
    }

    /**
     * A full setup turns transport crypt on; a server nonce alone resynchronises; an empty one
     * asks for our nonce.
     */
    private void processCryptSetup(NorvivexProto.CryptSetup cryptSetup) {
        if (cryptSetup.hasKey() && cryptSetup.hasClientNonce() && cryptSetup.hasServerNonce()) {
            connection.initCryptState();
            connection.getCryptState().setKeys(cryptSetup.getKey().toByteArray(), cryptSetup.getClientNonce().toByteArray(),
                    cryptSetup.getServerNonce().toByteArray());
        } else if (connection.getCryptState() != null) {
            if (cryptSetup.hasServerNonce()) {
                connection.getCryptState().setServerNonce(cryptSetup.getServerNonce().toByteArray());
            } else {
                NorvivexProto.CryptSetup.Builder reply = NorvivexProto.CryptSetup.newBuilder()
                        .setClientNonce(ByteString.copyFrom(connection.getCryptState().getClientNonce()));
                connection.sendTcpMessage(MessageType.CryptSetup, reply);
            }
        }
    }

    private void processChannelState(NorvivexProto.ChannelState state) {
        Channel channel = channels.get(state.getChannelId());
        boolean added = channel == null;
        if (added) {
            channel = new Channel();
            channel.setId(state.getChannelId());
            channel.setParentId(-1);
        }
        if (state.hasParent()) {
            channel.setParentId(state.getParent());
        }
        if (state.hasName()) {
            channel.setName(state.getName());
        }
        if (state.hasTemporary()) {
            channel.setTemporary(state.getTemporary());
        }
        for (NorvivexProto.KeyValue config : state.getConfigList()) {
            if (config.hasValue()) {
                channel.putConfigPrivate(config.getKey(), config.getValue());
            } else {
                channel.removeConfigPrivate(config.getKey());
            }
        }
        if (added) {
            channels.put(channel.getId(), channel);
            host.channelAdded(channel);
        }
    }

    private void processChannelRemove(NorvivexProto.ChannelRemove remove) {
        Channel channel = channels.remove(remove.getChannelId());
        if (channel != null) {
            channel.setRemoved(true);
            host.channelRemoved(channel.getId());
        }
    }

    private void processUserState(NorvivexProto.UserState state) {
        User user = state.hasUserId() ? users.get(state.getUserId()) : getOnlineUser(state.getSession());
        boolean added = user == null;
        if (added) {
            user = new User();
            user.setId(state.getUserId());
        }

        if (state.hasSession()) {
            user.setSession(state.getSession());
            user.setOnline(true);
        }
        if (state.hasName()) {
            user.setName(state.getName());
        }
        if (state.hasLastOnline()) {
            user.setLastOnline(new Date(state.getLastOnline()));
        }
        if (state.hasShareLocation()) {
            user.setShareLocation(state.getShareLocation());
        }
        if (state.hasGeoPoint()) {
            user.setGeoPoint(new GeoPoint(state.getGeoPoint().getLat(), state.getGeoPoint().getLon(), state.getGeoPoint().getTime()));
        }
        if (state.hasAllowMap()) {
            user.setAllowMap(state.getAllowMap());
        }
        if (state.hasAllowOfs()) {
            user.setAllowOfs(state.getAllowOfs());
        }
        if (state.hasAllowIndividualCalls()) {
            user.setAllowIndividualCall(state.getAllowIndividualCalls());
        }
        if (state.hasMaxListLen()) {
            user.setMaxListLen(state.getMaxListLen());
        }
        if (state.hasPrioritySpeaker()) {
            user.setPiriority(state.getPrioritySpeaker());
        }
        for (NorvivexProto.KeyValue config : state.getConfigList()) {
            if (config.hasValue()) {
                user.putConfigPrivate(config.getKey(), config.getValue());
            } else {
                user.removeConfigPrivate(config.getKey());
            }
        }
        if (state.hasChannelId() && channels.containsKey(state.getChannelId())) {
            user.setChannel(channels.get(state.getChannelId()));
        }
        if (user == currentUser) {
            for (int listening : state.getListeningChannelsList()) {
                Channel channel = channels.get(listening >= 0 ? listening : -(listening + 1));
                if (channel != null) {
                    channel.setListening(listening >= 0);
                }
            }
            updateCurrentChannel();
        }

        if (added) {
            users.put(user.getId(), user);
            host.userAdded(user);
        } else {
            host.userUpdated(user.getId());
        }
    }

    /**
     * Users who leave stay listed, offline.
     */
    private void processUserRemove(NorvivexProto.UserRemove remove) {
        User user = remove.hasUserId() ? users.get(remove.getUserId()) : getOnlineUser(remove.getSession());
        if (user == null) {
            return;
        }
        user.setSession(0);
        user.setOnline(false);
        user.setLastOnline(new Date());
        user.clearUser();
        host.userRemoved(user.getId());
        host.userUpdated(user.getId());
    }

    /**
     * Ends the state dump: our own user is known from here on.
     */
    private void processServerSync(NorvivexProto.ServerSync sync) {
        int session = sync.getSession();
        User user = getOnlineUser(session);
        if (user == null) {
            LOGGER.error("ServerSync names an unknown session " + session);
            return;
        }
        user.setCurrent(true);
        currentUser = user;
        updateCurrentChannel();

        audioEngine.setConnection(connection);
        audioEngine.setSessionId((long) session);
        audioEngine.setSessionId(session);

        if (pingThread != null) {
            pingThread.interrupt();
        }
        pingThread = new Thread(new PingThread(connection, session), "PingThread");
        pingThread.setDaemon(true);
        pingThread.start();

        host.setSynchronized(true);
    }

    /**
     * A config entry without a value removes the key.
     */
    private void processServerRecord(NorvivexProto.ServerRecord record) {
        if (record.hasId()) {
            host.serverIdReceived(record.getId());
        }
        for (NorvivexProto.KeyValue config : record.getConfigList()) {
            host.serverConfigChanged(config.getKey(), config.hasValue() ? config.getValue() : null);
        }
    }

    /**
     * The floor of our channel moved: we hold it when the granted session is ours; an update
     * without one frees it.
     */
    private void processPttUpdate(NorvivexProto.PttUpdate update) {
        User user = currentUser;
        if (user == null || user.getChannel() == null || user.getChannel().getId() != update.getChannelId()) {
            return;
        }
        boolean granted = update.hasGrantedSession() && update.getGrantedSession() == user.getSession();
        if (granted != ptt.isGranted()) {
            Globals.SERVICE.getPttManager().togglePtt(granted, true);
        }
    }

    /**
     * A notification with a type comes from another user (the actor); one without is the server's
     * report of the users our notification reached.
     */
    private void processNotification(NorvivexProto.Notification notification) {
        if (notification.hasType()) {
            if (notification.hasData()) {
                host.onServerNotificationReceived(notification.getType(), notification.getData().toByteArray(), notification.getActor());
            } else {
                HashMap<String, String> config = new HashMap<>();
                for (NorvivexProto.KeyValue keyValue : notification.getConfigList()) {
                    config.put(keyValue.getKey(), keyValue.getValue());
                }
                host.onServerNotificationReceived(notification.getType(), config, notification.getActor());
            }
        } else {
            List<User> reached = new ArrayList<>();
            for (int userId : notification.getUserIdList()) {
                if (users.containsKey(userId)) {
                    reached.add(users.get(userId));
                }
            }
            host.onServerNotificationSent(notification.getId(), reached);
        }
    }

    /**
     * Marks the channel our user is in as the current one.
     */
    private void updateCurrentChannel() {
        Channel channel = currentUser.getChannel();
        if (channel == currentChannel) {
            return;
        }
        if (currentChannel != null) {
            currentChannel.setCurrent(false);
        }
        currentChannel = channel;
        User.setCurrentChanel(channel);
        if (channel != null) {
            channel.setCurrent(true);
        }
    }

    @Override
    public Channel getChannel(int id) {
        return channels.get(id);
    }

    @Override
    public Channel getCurrentChannel() {
        User user = currentUser;
        return user == null ? null : user.getChannel();
    }

    @Override
    public User getCurrentUser() {
        return currentUser;
    }

    @Override
    public User getUser(int id) {
        return users.get(id);
    }

    /**
     * Looks an online user up by session.
     */
    @Override
    public User getOnlineUser(int session) {
        for (User user : users.values()) {
            if (user.isOnline() && user.getSession() == session) {
                return user;
            }
        }
        return null;
    }
}
