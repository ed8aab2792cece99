/*
 * Stand-in for a radio handset, which can't be had here. It logs in to the voice server as a user
 * (TLS over TCP, frames of [int16 MessageType ordinal][int32 length][protobuf]), answers each
 * DeviceDetailsRequest notification with the details.* values of its config file
 * (stubs/handset.properties), logs the other notifications it gets, and on "talk" takes the floor,
 * sends the voice frames of its voice file (one hex frame per line, 60 ms apart) through the TCP
 * tunnel and frees the floor again.
 */
package stubs;

import com.google.protobuf.MessageLite;

import de.vontis.vontis.NorvivexProto;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import norvivex.service.MessageType;
import norvivex.service.PacketDataStream;

public class Handset {
    private static final int VOICE = 4 << 5;

    private final Properties props;
    /** Notifications received: type and config. */
    public final List<Map<String, String>> notifications = new CopyOnWriteArrayList<>();
    private OutputStream out;
    private volatile int session;
    private volatile boolean floor;

    public Handset(Properties props) {
        this.props = props;
    }

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        try (Reader in = new FileReader(args.length > 0 ? args[0] : "stubs/handset.properties")) {
            props.load(in);
        }
        Handset handset = new Handset(props);
        handset.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            if (line.trim().equals("talk")) {
                handset.talk();
            }
        }
    }

    public void start() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(props.getProperty("trust.store"))) {
            trust.load(in, props.getProperty("trust.store.password", "").toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        SSLSocket socket = (SSLSocket) ssl.getSocketFactory().createSocket(props.getProperty("server"),
                Integer.parseInt(props.getProperty("port")));
        out = socket.getOutputStream();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        send(MessageType.Version, NorvivexProto.Version.newBuilder().setVersion(0x040203).setRelease("handset"));
        send(MessageType.Authenticate, NorvivexProto.Authenticate.newBuilder()
                .setUsername(props.getProperty("username")).setPassword(props.getProperty("password")));
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    MessageType type = MessageType.values()[in.readShort()];
                    byte[] payload = new byte[in.readInt()];
                    in.readFully(payload);
                    handle(type, payload);
                }
            } catch (IOException e) {
                log("disconnected: " + e);
            }
        }, "Handset-reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** Takes the floor, sends the voice file's frames and frees the floor; false if refused. */
    public synchronized boolean talk() throws Exception {
        send(MessageType.PttRequest, NorvivexProto.PttRequest.newBuilder().setStart(true)
                .setType(NorvivexProto.PttRequest.Type.Normal));
        for (int i = 0; i < 50 && !floor; i++) {
            Thread.sleep(20);
        }
        if (!floor) {
            log("floor refused");
            return false;
        }
        int sequence = 0;
        for (String line : Files.readAllLines(Paths.get(props.getProperty("voice.file")))) {
            byte[] frame = hex(line.trim());
            byte[] packet = new byte[frame.length + 32];
            packet[0] = (byte) VOICE;
            PacketDataStream stream = new PacketDataStream(packet);
            stream.skip(1);
            stream.writeLong(session);
            stream.writeLong(sequence++);
            stream.writeLong(frame.length);
            stream.append(frame, frame.length);
            send(MessageType.UDPTunnel, Arrays.copyOf(packet, stream.size()));
            Thread.sleep(60);
        }
        send(MessageType.PttRequest, NorvivexProto.PttRequest.newBuilder().setStart(false)
                .setType(NorvivexProto.PttRequest.Type.Normal));
        log("sent " + sequence + " voice frames");
        return true;
    }

    private void handle(MessageType type, byte[] payload) throws IOException {
        switch (type) {
            case ServerSync:
                session = NorvivexProto.ServerSync.parseFrom(payload).getSession();
                log("logged in as " + props.getProperty("username") + ", session " + session);
                break;
            case PttUpdate:
                NorvivexProto.PttUpdate update = NorvivexProto.PttUpdate.parseFrom(payload);
                floor = update.hasGrantedSession() && update.getGrantedSession() == session;
                break;
            case Notification:
                NorvivexProto.Notification n = NorvivexProto.Notification.parseFrom(payload);
                if (!n.hasType()) {
                    break;
                }
                Map<String, String> received = new HashMap<>();
                received.put("type", n.getType());
                n.getConfigList().forEach(kv -> received.put(kv.getKey(), kv.getValue()));
                notifications.add(received);
                log("notification " + received + " from user " + n.getActor());
                if (n.getType().equals("DeviceDetailsRequest")) {
                    NorvivexProto.Notification.Builder answer = NorvivexProto.Notification.newBuilder()
                            .setType("DeviceDetailsResponse").addUserId(n.getActor());
                    for (String key : props.stringPropertyNames()) {
                        if (key.startsWith("details.")) {
                            answer.addConfig(NorvivexProto.KeyValue.newBuilder()
                                    .setKey(key.substring(8)).setValue(props.getProperty(key)));
                        }
                    }
                    send(MessageType.Notification, answer);
                }
                break;
            default:
        }
    }

    private void send(MessageType type, MessageLite.Builder message) throws IOException {
        send(type, message.build().toByteArray());
    }

    private void send(MessageType type, byte[] payload) throws IOException {
        synchronized (out) {
            out.write(ByteBuffer.allocate(6 + payload.length).putShort((short) type.ordinal())
                    .putInt(payload.length).put(payload).array());
            out.flush();
        }
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static void log(String text) {
        System.out.println("Handset: " + text);
    }
}
