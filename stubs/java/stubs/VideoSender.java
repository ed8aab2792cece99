/*
 * Stand-in for the far side of a video call (a handset with a camera, which can't be had here). It
 * logs in to the stand-in voice server (stubs.VoiceServer) as a user, answers the video call a
 * console rings through VIDEO_NORVIVEX_* notifications, pings while the call is up and sends H.264
 * frames, encoded with javacv from generated pictures, as RTP in the console's media packet format
 * (flag byte of type 0, session, ssrc and packet number as PacketDataStream integers, then RTP) in
 * UDPTunnel frames. Arguments: the server's properties file, user, password and, optionally, the
 * seconds after which it stops the call itself (without them it streams until the console stops).
 * Started from the repository root: it trusts the server's certificate in stubs/voice-trust.p12.
 */
package stubs;

import com.google.protobuf.MessageLite;

import de.vontis.vontis.NorvivexProto;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;

import norvivex.service.MessageType;
import norvivex.service.PacketDataStream;

public class VideoSender {
    private static final int FPS = 25;
    private static final int FRAGMENT = 1000;
    private static final long SSRC = 0x5EED0001L;

    private final Socket socket;
    private final DataOutputStream out;
    private final DataInputStream in;
    private final long stopAfter;
    /** One loop of the generated pictures as NAL units; it starts with SPS, PPS and an IDR slice. */
    private final List<byte[]> nals;
    /** Every send runs on this one thread, so frames never interleave. */
    private final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor();
    private final List<ScheduledFuture<?>> tasks = new ArrayList<>();
    private volatile int session;
    private int peer = -1;
    private int next;
    private int sequence;
    private long timestamp;

    public VideoSender(String host, int port, String user, String password, long stopAfterSeconds) throws Exception {
        nals = encode();
        stopAfter = stopAfterSeconds;
        // Its own TLS context, trusting the stand-in server's certificate, leaves the JVM's default alone.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/voice-trust.p12")) {
            trust.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        socket = ssl.getSocketFactory().createSocket(host, port);
        out = new DataOutputStream(socket.getOutputStream());
        in = new DataInputStream(socket.getInputStream());
        send(MessageType.Authenticate, NorvivexProto.Authenticate.newBuilder().setUsername(user).setPassword(password).build());
        new Thread(this::read, "VideoSender-" + user).start();
    }

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        try (Reader in = new FileReader(args[0])) {
            props.load(in);
        }
        new VideoSender(InetAddress.getLoopbackAddress().getHostAddress(), Integer.parseInt(props.getProperty("port")),
                args[1], args[2], args.length > 3 ? Long.parseLong(args[3]) : 0);
        log(args[1] + " waits for a video call");
    }

    /** The user id of the side in call with us, -1 when there is no call. */
    public synchronized int getPeer() {
        return peer;
    }

    public void close() throws IOException {
        sender.shutdownNow();
        socket.close();
    }

    private void read() {
        try {
            while (true) {
                int type = in.readShort();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (type == MessageType.ServerSync.ordinal()) {
                    session = NorvivexProto.ServerSync.parseFrom(payload).getSession();
                } else if (type == MessageType.Notification.ordinal()) {
                    NorvivexProto.Notification n = NorvivexProto.Notification.parseFrom(payload);
                    sender.execute(() -> onNotification(n.getType(), n.getActor()));
                }
            }
        } catch (IOException e) {
            log("connection closed: " + e);
        }
    }

    /** Rings when called, answers a second later, then streams and pings until either side stops. */
    private synchronized void onNotification(String type, int actor) {
        if (type.equals("VIDEO_NORVIVEX_INCOMING_CALL") && peer < 0) {
            peer = actor;
            tell("VIDEO_NORVIVEX__OUTGOING_RINGING");
            log("ringing, call from user " + actor);
            tasks.add(sender.schedule(this::answer, 1, TimeUnit.SECONDS));
        } else if (type.equals("VIDEO_NORVIVEX_CALL_STOP") && actor == peer) {
            log("the call was stopped by user " + actor);
            endCall();
        }
    }

    private synchronized void answer() {
        tell("VIDEO_NORVIVEX_CALL_START");
        log("call answered, streaming");
        tasks.add(sender.scheduleAtFixedRate(this::sendFrame, 0, 1000 / FPS, TimeUnit.MILLISECONDS));
        tasks.add(sender.scheduleAtFixedRate(() -> tell("VIDEO_NORVIVEX_CALL_PING"), 2, 2, TimeUnit.SECONDS));
        if (stopAfter > 0) {
            tasks.add(sender.schedule(() -> {
                tell("VIDEO_NORVIVEX_CALL_STOP");
                log("call stopped");
                endCall();
            }, stopAfter, TimeUnit.SECONDS));
        }
    }

    private synchronized void endCall() {
        tasks.forEach(task -> task.cancel(false));
        tasks.clear();
        peer = -1;
    }

    private void tell(String type) {
        send(MessageType.Notification, NorvivexProto.Notification.newBuilder().setType(type).addUserId(peer).build());
    }

    /** The NAL units of one picture, those over FRAGMENT bytes as FU-A fragments (RFC 6184). */
    private void sendFrame() {
        while (true) {
            byte[] nal = nals.get(next);
            next = (next + 1) % nals.size();
            int type = nal[0] & 0x1F;
            boolean last = type == 1 || type == 5;
            if (nal.length <= FRAGMENT) {
                sendRtp(nal, last);
            } else {
                for (int at = 1; at < nal.length; at += FRAGMENT) {
                    boolean end = at + FRAGMENT >= nal.length;
                    byte[] fu = new byte[2 + Math.min(FRAGMENT, nal.length - at)];
                    fu[0] = (byte) ((nal[0] & 0xE0) | 28);
                    fu[1] = (byte) ((nal[0] & 0x1F) | (at == 1 ? 0x80 : 0) | (end ? 0x40 : 0));
                    System.arraycopy(nal, at, fu, 2, fu.length - 2);
                    sendRtp(fu, last && end);
                }
            }
            if (last) {
                timestamp += 90000 / FPS;
                return;
            }
        }
    }

    private void sendRtp(byte[] payload, boolean marker) {
        byte[] packet = new byte[32 + payload.length];
        PacketDataStream pds = new PacketDataStream(packet);
        pds.writeLong(0); // type 0 (media) in the top 3 bits, target 0
        pds.writeLong(session);
        pds.writeLong(SSRC);
        pds.writeLong(sequence);
        byte[] rtp = {(byte) 0x80, (byte) ((marker ? 0x80 : 0) | 96), (byte) (sequence >> 8), (byte) sequence,
                (byte) (timestamp >> 24), (byte) (timestamp >> 16), (byte) (timestamp >> 8), (byte) timestamp,
                (byte) (SSRC >> 24), (byte) (SSRC >> 16), (byte) (SSRC >> 8), (byte) SSRC};
        pds.append(rtp, rtp.length);
        pds.append(payload, payload.length);
        sequence = (sequence + 1) & 0xFFFF;
        send(MessageType.UDPTunnel, Arrays.copyOf(packet, pds.size()));
    }

    private void send(MessageType type, MessageLite message) {
        send(type, message.toByteArray());
    }

    private synchronized void send(MessageType type, byte[] payload) {
        try {
            out.writeShort(type.ordinal());
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        } catch (IOException e) {
            log("send: " + e);
        }
    }

    /** Two seconds of a square moving over a coloured ground, as Annex-B H.264 split into NAL units. */
    private static List<byte[]> encode() throws Exception {
        ByteArrayOutputStream annexB = new ByteArrayOutputStream();
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(annexB, 320, 240);
        recorder.setFormat("h264");
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
        recorder.setFrameRate(FPS);
        recorder.setGopSize(FPS);
        recorder.setVideoOption("tune", "zerolatency");
        recorder.start();
        Java2DFrameConverter converter = new Java2DFrameConverter();
        for (int i = 0; i < 2 * FPS; i++) {
            BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_3BYTE_BGR);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.getHSBColor(i / (2f * FPS), 0.6f, 0.8f));
            g.fillRect(0, 0, 320, 240);
            g.setColor(Color.WHITE);
            g.fillRect(i * 280 / (2 * FPS), 100, 40, 40);
            g.dispose();
            recorder.record(converter.convert(image));
        }
        recorder.stop();
        recorder.release();

        byte[] data = annexB.toByteArray();
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 3 < data.length; i++) {
            if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1) {
                starts.add(i + 3);
            }
        }
        List<byte[]> nals = new ArrayList<>();
        for (int n = 0; n < starts.size(); n++) {
            int end = n + 1 < starts.size() ? starts.get(n + 1) - 3 : data.length;
            while (end > starts.get(n) && data[end - 1] == 0) {
                end--;
            }
            nals.add(Arrays.copyOfRange(data, starts.get(n), end));
        }
        return nals;
    }

    private static void log(String text) {
        System.out.println("VideoSender: " + text);
    }
}
