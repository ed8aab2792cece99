/*
 * Probes one host over TCP for a version reply and a host lookup reply, and reports the outcome to
 * an observer. run admits the check only while fewer than twenty checks are active across all
 * instances. doCheck then connects, writes a one-byte preamble and two length-framed requests, and
 * reads framed replies until both answers arrive. handleMessage decodes each reply through
 * MessageMap and stores it in fields, which doCheck passes to finished. The observer can stop the
 * check after the first reply, and interrupts are polled between steps.
 */
package norvivex.service.tmanager;

import com.google.protobuf.MessageLite;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VersionHostCheck implements Runnable {

    private static final Logger LOGGER = LogManager.getLogger(VersionHostCheck.class.getName());
    /**
     * Cap on checks running doCheck at once, shared by every instance through sActiveChecks.
     */
    private static final int MAX_ACTIVE = 20;
    /**
     * Guarded by the VersionHostCheck class lock in run; counts the checks currently inside
     * doCheck.
     */
    private static int sActiveChecks = 0;
    private VersionHostCheckObserver observer;
    private String host;
    private int port;
    private String stage;
    private String user;
    private String company;
    /**
     * Default of 5000 ms, replaced by the seven-argument constructor.
     */
    private int timeout = 5000;
    /**
     * Set by handleMessage; the read loop ends only once both gotVersion and gotHost are true.
     */
    private boolean gotVersion;
    private boolean gotHost;
    private boolean found;
    private String mVersionName;
    private String mLink;
    private String mHost;
    private int mPort;

    public VersionHostCheck(String host,
            int port,
            VersionHostCheckObserver o,
            String stage,
            String user,
            String company) {
        this.observer = o;
        this.host = host;
        this.port = port;
        this.stage = stage;
        this.user = user;
        this.company = company;
    }

    public VersionHostCheck(String host,
            int port,
            VersionHostCheckObserver o,
            String stage,
            String user,
            String company,
            int timeout) {
        this(host, port, o, stage, user, company);
        this.timeout = timeout;
    }

    @Override
    public void run() {
        boolean full;
        // Checking and incrementing under one lock keeps two threads from both taking the last
        // slot. A check turned away is reported as a connection failure without any socket being
        // opened.
        synchronized (VersionHostCheck.class) {
            full = sActiveChecks >= MAX_ACTIVE;
            if (!full) {
                ++sActiveChecks;
            }
        }
        if (full) {
            observer.failedToConnect(this.host, this.port);
            return;
        }

        doCheck();

        // Frees the slot once doCheck has returned.
        synchronized (VersionHostCheck.class) {
            --sActiveChecks;
        }
    }

    /**
     * Calling this directly instead of through run bypasses the active-check limit.
     */
    public void doCheck() {
        Socket s = null;
        LOGGER.warn("start connectiong to " + this.host + " - " + this.port);

        boolean porceed = false;
        boolean wasConnected = false;
        boolean errored = false;
        try {
            // connect
            s = new Socket();
            // The timeout, in milliseconds, bounds the connect and each read below.
            s.connect(new InetSocketAddress(this.host, this.port), this.timeout);
            s.setSoTimeout(this.timeout);
            // An interrupt here returns before wasConnected is set, so the finally block reports a
            // failure.
            if (Thread.currentThread().isInterrupted()) {
                porceed = false;
                return;
            }
            wasConnected = true;

            if (Thread.currentThread().isInterrupted()) {
                porceed = false;
                return;
            }

            // send version - stage - host
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            // A single 0x1 byte precedes the framed messages.
            out.writeByte(0x1);

            if (Thread.currentThread().isInterrupted()) {
                porceed = false;
                return;
            }

            // An empty stage leaves the stage field unset instead of sending an empty string.
            if (this.stage.isEmpty()) {
                this.sendTcpMessage(Manager.Message.MsgVersionReq, Manager.VersionReq.newBuilder(), out);
            } else {
                this.sendTcpMessage(Manager.Message.MsgVersionReq, Manager.VersionReq.newBuilder().setStage(this.stage), out);
            }

            if (Thread.currentThread().isInterrupted()) {
                porceed = false;
                return;
            }

            this.sendTcpMessage(Manager.Message.MsgHostReq, Manager.HostReq.newBuilder().setUser(this.user).setCompany(this.company), out);

            if (Thread.currentThread().isInterrupted()) {
                porceed = false;
                return;
            }

            // read result
            // read messages from the server
            boolean firstRead = true;
            DataInputStream in = new DataInputStream(s.getInputStream());
            // Any number of frames may be read. Frames of unknown type or that fail to parse yield
            // null and are skipped. A peer that never sends both replies ends the loop only
            // through a read timeout or end of stream, both of which surface as exceptions.
            do {
                if (Thread.currentThread().isInterrupted()) {
                    porceed = false;
                    return;
                }

                MessageLite m = this.readTcpMessage(in);
                if (m != null) {
                    handleMessage(m);
                }

                // hostConnected is asked once, after the first frame has been read and handled,
                // not right after the TCP connect.
                if (firstRead) {
                    firstRead = false;
                    porceed = observer.hostConnected(host, port);
                    if (!porceed) {
                        // canceled - close the socket
                        LOGGER.warn("VersionHostCheck on " + this.host + " stoping after connection");
                        s.close();
                        return;
                    }
                }
            } while (!(this.gotHost && this.gotVersion));

            LOGGER.warn("got version and host: closing connection");
            observer.finished(this.mVersionName, this.mLink, this.mHost, this.mPort, this.found);
            // The socket is closed here and again in finally; a second close on a closed socket
            // has no effect.
            s.close();
        } catch (Exception ex) {
            errored = true;
            LOGGER.error(ex.toString());
        } finally {
            try {
                if (s != null) {
                    s.close(); // allways close not only ok or on error
                }
            } catch (Exception ex) {
            }

            // Failure is reported when the connect never completed, when an error ended the check,
            // or when the check was allowed to continue but did not get both replies. A refused
            // hostConnected or an interrupt after connecting reports nothing.
            if (((!wasConnected) || porceed || errored) && (!(this.gotVersion && this.gotHost))) {
                observer.failedToConnect(host, port);
            }
        }
    }

    /**
     * Maps the message back to its type through MessageMap; any type other than MsgVersion and
     * MsgHost changes nothing. A later reply of the same type overwrites the earlier values.
     */
    public void handleMessage(MessageLite ml) {
        Manager.Message m = MessageMap.getMsg(ml);

        switch (m) {
            case MsgVersion:
                Manager.Version v = (Manager.Version) ml;
                this.gotVersion = true;
                this.mVersionName = v.getVersionName();
                this.mLink = v.getLink();
                break;

            case MsgHost:
                Manager.Host h = (Manager.Host) ml;
                this.gotHost = true;
                // found is true when the host reply carries no error field.
                this.found = !h.hasError();
                this.mHost = h.getHost();
                this.mPort = h.getPort();
                break;
        }
    }

    /**
     * Frame layout, big-endian as DataOutputStream writes it: a two-byte type number, a four-byte
     * payload length, then the serialized payload. For example, a 12-byte VersionReq is written as
     * 2 + 4 + 12 = 18 bytes. Each frame is flushed at once.
     */
    private void sendTcpMessage(Manager.Message t, MessageLite.Builder b, DataOutputStream out) throws IOException {
        MessageLite m = b.build();
        // The enum number is narrowed to short, so only numbers that fit in 16 bits round-trip.
        short type = (short) t.getNumber();
        int length = m.getSerializedSize();

        out.writeShort(type);
        out.writeInt(length);
        m.writeTo(out);
        out.flush();
    }

    /**
     * Reads one frame in the layout sendTcpMessage writes. Returns null when MessageMap has no
     * parser for the type or parsing fails.
     */
    private MessageLite readTcpMessage(DataInputStream in) throws IOException {
        short type = in.readShort();
        int length = in.readInt();
        byte[] msg = readBytes(in, length);

        MessageLite ml = MessageMap.getMsg(Manager.Message.valueOf(type), msg);

        return ml;
    }

    /**
     * Reads exactly length bytes in chunks of at most 8192 and throws EOFException if the stream
     * ends first. The buffer starts at min(length, 8192), so a large declared length is not
     * allocated up front. When each read fills its chunk, a length of 20000 is read as 8192, 8192
     * and 3616 bytes.
     */
    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("invalid message length: " + length);
        }
        byte[] chunk = new byte[8192];
        ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(length, chunk.length));
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }

}
