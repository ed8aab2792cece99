/*
 * Stand-in for the Norvivex voice server, which can't be had here. It speaks what
 * norvivex.service.NorvivexConnection speaks: TLS over TCP with frames of [int16 type = MessageType
 * ordinal][int32 length][protobuf], and UDP on the same loopback port carrying voice and ping
 * packets encrypted with CryptStateGCMBC after a CryptSetup (voice also comes and goes as TCP
 * UDPTunnel frames). Port, channels, users, permissions and server config come from a small
 * properties file (stubs/voice-server.properties); all state lives in memory.
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import de.vontis.vontis.NorvivexProto;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import norvivex.service.MessageType;
import norvivex.service.crypt.CryptStateGCMBC;

public class VoiceServer {
    private static final int ENTER = 0x04;
    private static final int SPEAK = 0x08;
    private static final long UDP_TIMEOUT = 6000;

    static class Channel {
        int id;
        int parent;
        String name;
        boolean temporary;
        int permissions;
        Integer floor; // session holding the floor
        final Map<String, String> config = new LinkedHashMap<>();
    }

    static class User {
        String name;
        String password;
        int id;
        int startChannel;
        long lastOnline;
        final Map<String, String> config = new LinkedHashMap<>();
    }

    class Client implements Runnable {
        final Socket socket;
        final CryptStateGCMBC crypt = new CryptStateGCMBC();
        final Set<Integer> listening = new TreeSet<>();
        OutputStream out;
        User user;
        int session;
        int channel = -1;
        SocketAddress udpAddress;
        long udpSeen;
        int videoPeer = -1; // the user this client last sent a video call notification to

        Client(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                out = socket.getOutputStream();
                while (true) {
                    int type = in.readShort();
                    byte[] payload = new byte[in.readInt()];
                    in.readFully(payload);
                    synchronized (VoiceServer.this) {
                        handle(this, type, payload);
                    }
                }
            } catch (IOException | RuntimeException e) {
                log("connection closed: " + e);
            } finally {
                synchronized (VoiceServer.this) {
                    leave(this);
                }
            }
        }
    }

    private final Properties props;
    private final int defaultPermissions;
    private final TreeMap<Integer, Channel> channels = new TreeMap<>();
    private final Map<Integer, User> users = new TreeMap<>();
    private final Map<String, String> serverConfig = new LinkedHashMap<>();
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private ServerSocket tcp;
    private DatagramSocket udp;
    private int sessions;

    public VoiceServer(Properties props) {
        this.props = props;
        defaultPermissions = Integer.decode(props.getProperty("permissions", "0x1C"));
        putAll(serverConfig, props.getProperty("server.config", ""));
        for (String key : props.stringPropertyNames()) {
            String[] name = key.split("\\.");
            String[] value = props.getProperty(key).split(",");
            if (name.length == 2 && name[0].equals("channel")) {
                Channel ch = new Channel();
                ch.id = Integer.parseInt(name[1]);
                ch.parent = Integer.parseInt(value[0].trim());
                ch.name = value[1].trim();
                ch.permissions = Integer.decode(props.getProperty(key + ".permissions", "" + defaultPermissions));
                putAll(ch.config, props.getProperty(key + ".config", ""));
                channels.put(ch.id, ch);
            } else if (name.length == 2 && name[0].equals("user")) {
                User user = new User();
                user.name = name[1];
                user.password = value[0].trim();
                user.id = Integer.parseInt(value[1].trim());
                user.startChannel = Integer.parseInt(value[2].trim());
                putAll(user.config, props.getProperty(key + ".config", ""));
                users.put(user.id, user);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        try (Reader in = new FileReader(args[0])) {
            props.load(in);
        }
        VoiceServer server = new VoiceServer(props);
        server.start();
        log("listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort() + " (TLS/TCP and UDP)");
    }

    public void start() throws IOException, GeneralSecurityException {
        char[] password = props.getProperty("keystore.password", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(props.getProperty("keystore", "stubs/voice-server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        tcp = ssl.getServerSocketFactory().createServerSocket(Integer.parseInt(props.getProperty("port", "0")), 50, loopback);
        udp = new DatagramSocket(new InetSocketAddress(loopback, tcp.getLocalPort()));
        new Thread(this::acceptTcp, "VoiceServer-tcp").start();
        new Thread(this::readUdp, "VoiceServer-udp").start();
    }

    public int getPort() {
        return tcp.getLocalPort();
    }

    public synchronized void stop() {
        close(tcp);
        udp.close();
        for (Client c : clients) {
            close(c.socket);
        }
    }

    private void acceptTcp() {
        while (!tcp.isClosed()) {
            try {
                new Thread(new Client(tcp.accept()), "VoiceServer-client").start();
            } catch (IOException e) {
                log("accept: " + e);
            }
        }
    }

    private void readUdp() {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        while (!udp.isClosed()) {
            try {
                packet.setLength(2048);
                udp.receive(packet);
                synchronized (this) {
                    datagram(packet);
                }
            } catch (IOException e) {
                log("udp: " + e);
            }
        }
    }

    /** A datagram belongs to the client whose crypt state opens it; the one last seen at its address is tried first. */
    private void datagram(DatagramPacket packet) throws IOException {
        List<Client> candidates = new ArrayList<>(clients);
        candidates.sort(Comparator.comparing((Client c) -> !packet.getSocketAddress().equals(c.udpAddress)));
        for (Client c : candidates) {
            byte[] plain = c.crypt.decrypt(packet.getData(), packet.getLength());
            if (plain != null && plain.length > 0) {
                c.udpAddress = packet.getSocketAddress();
                c.udpSeen = System.currentTimeMillis();
                if (((plain[0] >> 5) & 7) == 1) {
                    byte[] echo = c.crypt.encrypt(plain, plain.length);
                    udp.send(new DatagramPacket(echo, echo.length, c.udpAddress));
                } else {
                    relay(c, plain);
                }
                return;
            }
        }
    }

    private void handle(Client c, int typeId, byte[] payload) throws IOException {
        MessageType type = typeId >= 0 && typeId < MessageType.values().length ? MessageType.values()[typeId] : MessageType.DUMMY;
        if (c.user == null && type != MessageType.Version && type != MessageType.Authenticate) {
            return;
        }
        switch (type) {
            case Version:
                send(c, type, NorvivexProto.Version.newBuilder()
                        .setVersion(Integer.decode(props.getProperty("version", "0x030000")))
                        .setRelease(props.getProperty("release", "Norvivex stand-in"))
                        .setOs(System.getProperty("os.name"))
                        .setOsVersion(System.getProperty("os.version")).build());
                break;
            case Authenticate:
                if (c.user == null) {
                    authenticate(c, NorvivexProto.Authenticate.parseFrom(payload));
                }
                break;
            case Ping:
                send(c, type, NorvivexProto.Ping.parseFrom(payload));
                break;
            case UDPTunnel:
                relay(c, payload);
                break;
            case UserState:
                userState(NorvivexProto.UserState.parseFrom(payload));
                break;
            case ChannelState:
                channelState(NorvivexProto.ChannelState.parseFrom(payload));
                break;
            case ServerRecord:
                NorvivexProto.ServerRecord record = NorvivexProto.ServerRecord.parseFrom(payload);
                apply(serverConfig, record.getConfigList());
                broadcast(type, NorvivexProto.ServerRecord.newBuilder().setId(serverId()).addAllConfig(record.getConfigList()).build());
                break;
            case PermissionQuery:
                int channelId = NorvivexProto.PermissionQuery.parseFrom(payload).getChannelId();
                Channel ch = channels.get(channelId);
                send(c, type, NorvivexProto.PermissionQuery.newBuilder()
                        .setChannelId(channelId).setPermissions(ch == null ? 0 : ch.permissions).build());
                break;
            case PttRequest:
                ptt(c, NorvivexProto.PttRequest.parseFrom(payload).getStart());
                break;
            case Notification:
                notification(c, NorvivexProto.Notification.parseFrom(payload));
                break;
            default:
                log("ignored " + type + " from " + c.user.name);
        }
    }

    private void authenticate(Client c, NorvivexProto.Authenticate auth) throws IOException {
        User user = users.values().stream().filter(u -> u.name.equals(auth.getUsername())).findFirst().orElse(null);
        if (user == null || !user.password.equals(auth.getPassword())) {
            send(c, MessageType.Reject, NorvivexProto.Reject.newBuilder()
                    .setType(user == null ? NorvivexProto.Reject.RejectType.InvalidUsername : NorvivexProto.Reject.RejectType.WrongUserPassword)
                    .setReason(user == null ? "Unknown user " + auth.getUsername() : "Wrong password").build());
            close(c.socket);
            return;
        }
        Client old = online(user);
        if (old != null) {
            leave(old); // a new login (e.g. a reconnect) replaces the old one
        }
        c.user = user;
        c.session = ++sessions;
        c.channel = channels.containsKey(user.startChannel) ? user.startChannel : root();
        byte[] key = randomBytes();
        byte[] clientNonce = randomBytes();
        byte[] serverNonce = randomBytes();
        c.crypt.setKeys(key, serverNonce, clientNonce);
        clients.add(c);

        send(c, MessageType.CryptSetup, NorvivexProto.CryptSetup.newBuilder().setKey(ByteString.copyFrom(key))
                .setClientNonce(ByteString.copyFrom(clientNonce)).setServerNonce(ByteString.copyFrom(serverNonce)).build());
        for (Channel ch : channels.values()) {
            send(c, MessageType.ChannelState, channelState(ch));
        }
        for (User u : users.values()) {
            send(c, MessageType.UserState, userState(u));
        }
        send(c, MessageType.ServerSync, NorvivexProto.ServerSync.newBuilder().setSession(c.session)
                .setWelcomeText(props.getProperty("welcome", "")).setPermissions(channels.get(c.channel).permissions).build());
        send(c, MessageType.ServerRecord, NorvivexProto.ServerRecord.newBuilder().setId(serverId())
                .setPort(getPort()).setOnlineUsers(clients.size()).addAllConfig(keyValues(serverConfig)).build());
        for (Channel ch : channels.values()) {
            if (ch.floor != null) {
                send(c, MessageType.PttUpdate, pttUpdate(ch));
            }
        }
        for (Client other : clients) {
            if (other != c) {
                send(other, MessageType.UserState, userState(user));
            }
        }
        log(user.name + " logged in, session " + c.session);
    }

    private void leave(Client c) {
        close(c.socket);
        if (!clients.remove(c)) {
            return;
        }
        c.user.lastOnline = System.currentTimeMillis();
        leaveChannel(c, -1);
        broadcast(MessageType.UserRemove, NorvivexProto.UserRemove.newBuilder()
                .setSession(c.session).setUserId(c.user.id).setReason("left").build());
        log(c.user.name + " left, session " + c.session);
    }

    /** Frees the floor the client held in its channel and drops that channel if temporary and now empty. */
    private void leaveChannel(Client c, int newChannel) {
        Channel old = channels.get(c.channel);
        c.channel = newChannel;
        if (old == null) {
            return;
        }
        if (Objects.equals(old.floor, c.session)) {
            old.floor = null;
            toChannel(old, MessageType.PttUpdate, pttUpdate(old));
            if (clients.contains(c)) {
                send(c, MessageType.PttUpdate, pttUpdate(old));
            }
        }
        if (old.temporary && clients.stream().noneMatch(o -> o.channel == old.id)) {
            channels.remove(old.id);
            broadcast(MessageType.ChannelRemove, NorvivexProto.ChannelRemove.newBuilder().setChannelId(old.id).build());
        }
    }

    /** Channel change (by session), config put/remove (a key without value removes it) and listening channels. */
    private void userState(NorvivexProto.UserState us) {
        Client c = us.hasSession() ? clients.stream().filter(o -> o.session == us.getSession()).findFirst().orElse(null) : null;
        User user = c != null ? c.user : users.get(us.getUserId());
        if (user == null) {
            return;
        }
        c = c != null ? c : online(user);
        NorvivexProto.UserState.Builder echo = NorvivexProto.UserState.newBuilder().setUserId(user.id);
        if (c != null) {
            echo.setSession(c.session);
            if (us.hasChannelId()) {
                Channel ch = channels.get(us.getChannelId());
                if (ch != null && ch.id != c.channel && (ch.permissions & ENTER) != 0) {
                    leaveChannel(c, ch.id);
                }
                echo.setChannelId(c.channel);
            }
            for (int v : us.getListeningChannelsList()) {
                if (v >= 0) {
                    c.listening.add(v);
                } else {
                    c.listening.remove(-v - 1);
                }
            }
            echo.addAllListeningChannels(us.getListeningChannelsList());
        }
        apply(user.config, us.getConfigList());
        echo.addAllConfig(us.getConfigList());
        if (echo.hasChannelId() || echo.getConfigCount() > 0 || echo.getListeningChannelsCount() > 0) {
            broadcast(MessageType.UserState, echo.build());
        }
    }

    /** Config put/remove on a channel, or a new temporary channel (no channel id). */
    private void channelState(NorvivexProto.ChannelState cs) {
        if (!cs.hasChannelId() && cs.getTemporary()) {
            Channel ch = new Channel();
            ch.id = channels.isEmpty() ? 0 : channels.lastKey() + 1;
            ch.parent = cs.hasParent() ? cs.getParent() : root();
            ch.name = cs.getName();
            ch.temporary = true;
            ch.permissions = defaultPermissions;
            apply(ch.config, cs.getConfigList());
            channels.put(ch.id, ch);
            broadcast(MessageType.ChannelState, channelState(ch));
            // A dynamic call names the users the server moves into its new channel.
            String call = ch.config.get("dynamic_call_config");
            JsonElement toAdd = call == null ? null : JsonParser.parseString(call).getAsJsonObject().get("userIdsToAdd");
            for (JsonElement id : toAdd == null || toAdd.isJsonNull() ? List.<JsonElement>of() : toAdd.getAsJsonArray()) {
                Client c = users.containsKey(id.getAsInt()) ? online(users.get(id.getAsInt())) : null;
                if (c != null) {
                    leaveChannel(c, ch.id);
                    broadcast(MessageType.UserState, NorvivexProto.UserState.newBuilder()
                            .setUserId(c.user.id).setSession(c.session).setChannelId(ch.id).build());
                }
            }
        } else if (channels.containsKey(cs.getChannelId())) {
            apply(channels.get(cs.getChannelId()).config, cs.getConfigList());
            broadcast(MessageType.ChannelState, NorvivexProto.ChannelState.newBuilder()
                    .setChannelId(cs.getChannelId()).addAllConfig(cs.getConfigList()).build());
        }
    }

    private void ptt(Client c, boolean start) {
        Channel ch = channels.get(c.channel);
        if (ch == null) {
            return;
        }
        if (start && ch.floor == null && (ch.permissions & SPEAK) != 0) {
            ch.floor = c.session;
            toChannel(ch, MessageType.PttUpdate, pttUpdate(ch));
        } else if (!start && Objects.equals(ch.floor, c.session)) {
            ch.floor = null;
            toChannel(ch, MessageType.PttUpdate, pttUpdate(ch));
        } else {
            send(c, MessageType.PttUpdate, pttUpdate(ch)); // refused, or nothing to free: who holds it now
        }
    }

    /** To the listed users and the members of the listed channels, or to everyone if none is listed. */
    private void notification(Client from, NorvivexProto.Notification n) {
        boolean all = n.getUserIdCount() == 0 && n.getChannelIdCount() == 0;
        NorvivexProto.Notification.Builder out = NorvivexProto.Notification.newBuilder()
                .setType(n.getType()).addAllConfig(n.getConfigList()).setActor(from.user.id);
        if (n.hasData()) {
            out.setData(n.getData());
        }
        NorvivexProto.Notification.Builder sent = NorvivexProto.Notification.newBuilder().setId(n.getId());
        if (n.getType().startsWith("VIDEO_NORVIVEX") && n.getUserIdCount() == 1) {
            from.videoPeer = n.getUserId(0);
        }
        for (Client c : clients) {
            if (c != from && (all || n.getUserIdList().contains(c.user.id) || n.getChannelIdList().contains(c.channel))) {
                send(c, MessageType.Notification, out.build());
                sent.addUserId(c.user.id);
            }
        }
        send(from, MessageType.Notification, sent.build());
    }

    /**
     * Voice (packet types 2 and 4) from the floor holder, or anyone in a no_ptt_queue channel, to the channel's other
     * members and listeners; video call media (type 0) to the sender's video call peer.
     */
    private void relay(Client from, byte[] packet) {
        int kind = packet.length > 0 ? (packet[0] >> 5) & 7 : 0;
        Channel ch = channels.get(from.channel);
        boolean video = packet.length > 0 && kind == 0 && from.videoPeer >= 0;
        if (!video && ((kind != 2 && kind != 4) || ch == null || !(Objects.equals(ch.floor, from.session)
                || ("1".equals(ch.config.get("no_ptt_queue")) && (ch.permissions & SPEAK) != 0)))) {
            return;
        }
        for (Client c : clients) {
            if (c != from && (video ? c.user.id == from.videoPeer : c.channel == ch.id || c.listening.contains(ch.id))) {
                if (c.udpAddress != null && System.currentTimeMillis() - c.udpSeen < UDP_TIMEOUT) {
                    byte[] data = c.crypt.encrypt(packet, packet.length);
                    try {
                        udp.send(new DatagramPacket(data, data.length, c.udpAddress));
                    } catch (IOException e) {
                        log("udp send: " + e);
                    }
                } else {
                    send(c, MessageType.UDPTunnel, packet);
                }
            }
        }
    }

    private NorvivexProto.ChannelState channelState(Channel ch) {
        NorvivexProto.ChannelState.Builder b = NorvivexProto.ChannelState.newBuilder().setChannelId(ch.id)
                .setName(ch.name).setTemporary(ch.temporary).addAllConfig(keyValues(ch.config));
        if (ch.parent >= 0) {
            b.setParent(ch.parent);
        }
        return b.build();
    }

    /** An online user has a session and a channel; an offline one has neither. */
    private NorvivexProto.UserState userState(User u) {
        NorvivexProto.UserState.Builder b = NorvivexProto.UserState.newBuilder().setUserId(u.id).setName(u.name)
                .addAllConfig(keyValues(u.config));
        Client c = online(u);
        if (c != null) {
            b.setSession(c.session).setChannelId(c.channel).addAllListeningChannels(c.listening);
        } else if (u.lastOnline > 0) {
            b.setLastOnline(u.lastOnline);
        }
        return b.build();
    }

    private NorvivexProto.PttUpdate pttUpdate(Channel ch) {
        NorvivexProto.PttUpdate.Builder b = NorvivexProto.PttUpdate.newBuilder().setChannelId(ch.id);
        if (ch.floor != null) {
            b.setGrantedSession(ch.floor);
        }
        return b.build();
    }

    private Client online(User u) {
        return clients.stream().filter(c -> c.user == u).findFirst().orElse(null);
    }

    private int root() {
        return channels.values().stream().filter(ch -> ch.parent < 0).findFirst().map(ch -> ch.id).orElse(0);
    }

    private int serverId() {
        return Integer.parseInt(props.getProperty("server.id", "1"));
    }

    private byte[] randomBytes() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return bytes;
    }

    private void broadcast(MessageType type, MessageLite message) {
        for (Client c : clients) {
            send(c, type, message);
        }
    }

    private void toChannel(Channel ch, MessageType type, MessageLite message) {
        for (Client c : clients) {
            if (c.channel == ch.id || c.listening.contains(ch.id)) {
                send(c, type, message);
            }
        }
    }

    private void send(Client c, MessageType type, MessageLite message) {
        send(c, type, message.toByteArray());
    }

    private void send(Client c, MessageType type, byte[] payload) {
        ByteBuffer frame = ByteBuffer.allocate(6 + payload.length).putShort((short) type.ordinal()).putInt(payload.length).put(payload);
        try {
            c.out.write(frame.array());
            c.out.flush();
        } catch (IOException e) {
            close(c.socket);
        }
    }

    private static void putAll(Map<String, String> map, String entries) {
        for (String entry : entries.split(",")) {
            String[] kv = entry.split("=", 2);
            if (kv.length == 2) {
                map.put(kv[0].trim(), kv[1].trim());
            }
        }
    }

    private static void apply(Map<String, String> map, List<NorvivexProto.KeyValue> entries) {
        for (NorvivexProto.KeyValue kv : entries) {
            if (kv.hasValue()) {
                map.put(kv.getKey(), kv.getValue());
            } else {
                map.remove(kv.getKey());
            }
        }
    }

    private static List<NorvivexProto.KeyValue> keyValues(Map<String, String> map) {
        List<NorvivexProto.KeyValue> list = new ArrayList<>();
        map.forEach((k, v) -> list.add(NorvivexProto.KeyValue.newBuilder().setKey(k).setValue(v).build()));
        return list;
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            log("close: " + e);
        }
    }

    private static void log(String text) {
        System.out.println("VoiceServer: " + text);
    }
}
