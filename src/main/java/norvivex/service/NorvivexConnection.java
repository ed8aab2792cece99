/*
 * Maintains a client link to a server over a TLS TCP socket plus a connected UDP socket, run on a
 * daemon thread that start() creates. run() optionally joins an earlier thread and sleeps,
 * resolves the host and opens both sockets. handleProtocol() then sends the version and
 * authenticate messages and starts a TCP and a UDP reader thread, each passing received data to
 * the NorvivexProtocol. The connection thread waits on stateLock until disconnect(), a stopped
 * reader or ten seconds without TCP data, then tears down. The volatile disconnecting flag,
 * guarded by stateLock for transitions, is shared by readers, senders and disconnect(). UDP sends
 * fall back to a TCP tunnel frame when forced or when the deadline set by refreshUdpLimit has
 * passed.
 */
package norvivex.service;

import com.google.common.base.CharMatcher;
import com.google.common.io.BaseEncoding;
import com.google.protobuf.MessageLite;

import de.vontis.vontis.NorvivexProto;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.Globals;
import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.common.OsUtils;
import norvivex.plugins.debug.DebugPlugin;
import norvivex.service.crypt.CryptStateGCMBC;
import norvivex.service.crypt.ICryptState;

public class NorvivexConnection implements Runnable {

	private final static Logger LOGGER = LogManager.getLogger(NorvivexConnection.class.getName());

	/**
	 * Static, so every instance shares it: only reconnect attempts wait on it before connecting.
	 */
	private static final NorvivexConnectionDelay connectionDelay = new NorvivexConnectionDelay();

	/**
	 * Null until initCryptState(); UDP data is encrypted and decrypted only once this reports
	 * itself initialized.
	 */
	private ICryptState cryptState;

	/**
	 * Size of the reused UDP receive buffer, and also the starting capacity for TCP message
	 * buffers.
	 */
	public static final int UDP_BUFFER_SIZE = 2048;

	private static final int READ_TIMEOUT = 10000; // Read timeout in milliseconds.

	private final NorvivexConnectionHost connectionHost;
	private NorvivexProtocol protocol;

	private Socket tcpSocket;
	private DataInputStream in;
	private DataOutputStream out;
	private DatagramSocket udpSocket;
	/**
	 * Epoch-millisecond deadline: UDP is used only while the clock is before it, so until
	 * refreshUdpLimit is called (value 0) UDP payloads go through the TCP tunnel.
	 */
	private long useUdpUntil;

	/**
	 * Each process() call reads one frame (short type, int length, payload) and hands it to
	 * protocol.processTcp.
	 */
	class TcpSocketReader extends NorvivexSocketReader {
		/**
		 * Kept between calls; the array given to processTcp is overwritten in place when the next
		 * message has the same length.
		 */
		private byte[] msg = null;

		public TcpSocketReader(Object monitor) {
			super(monitor, "TcpReader");
		}

		@Override
		public boolean isRunning() {
			// Checking disconnecting makes the reader count as stopped as soon as teardown starts,
			// which ends the wait loop in handleProtocol.
			return !disconnecting && super.isRunning();
		}

		@Override
		public void stop() {
			try {
				// Closing the socket makes a blocked readShort or readInt throw, so the reader
				// thread can leave process().
				tcpSocket.close();
			} catch (IOException e) {
				LOGGER.error(String.format("Error when closing tcp socket. %s", ExceptionUtils.buildStackTrace(e)));
			}
			super.stop();
		}

		@Override
		protected void process() throws IOException {
			// Read the TCP message in the blocking manner.
			final short type = in.readShort();
			final int length = in.readInt();

			// A negative length cannot be read; the IOException leaves process() instead of
			// reaching array allocation.
			if (length < 0) {
				throw new IOException("Invalid TCP message length: " + length);
			}

			// Don't reallocate buffer all the time
			if (msg != null && msg.length == length) {
				in.readFully(msg);
			} else {
				msg = readMessage(length);
			}

			protocol.processTcp(type, msg);
		}

		/**
		 * Grows the buffer by doubling only as bytes arrive, so a large declared length does not
		 * allocate memory up front. Example: length 5000 starts at 2048, grows to 4096, then to
		 * min(5000, 8192) = 5000. Length 0 yields an empty array with no read.
		 */
		private byte[] readMessage(int length) throws IOException {
			// Grow the buffer only as data actually arrives.
			byte[] buffer = new byte[Math.min(length, UDP_BUFFER_SIZE)];
			int read = 0;
			while (read < length) {
				if (read == buffer.length) {
					// The long arithmetic keeps doubling from overflowing int when the buffer is
					// near Integer.MAX_VALUE.
					buffer = Arrays.copyOf(buffer, (int) Math.min((long) length, buffer.length * 2L));
				}
				int count = in.read(buffer, read, buffer.length - read);
				// read returns -1 at end of stream; without this check the loop would never end.
				if (count < 0) {
					throw new EOFException();
				}
				read += count;
			}
			return buffer;
		}
	}

	class UdpSocketReader extends NorvivexSocketReader {

		private final DatagramPacket packet;

		public UdpSocketReader(Object monitor) {
			super(monitor, "UdpReader");
			// One packet and buffer are reused for every datagram this reader receives.
			packet = new DatagramPacket(new byte[UDP_BUFFER_SIZE], UDP_BUFFER_SIZE);
		}

		@Override
		public boolean isRunning() {
			return !disconnecting && super.isRunning();
		}

		@Override
		public void stop() {
			// Closing the socket makes a blocked receive throw, ending the reader.
			udpSocket.close();
			super.stop();
		}

		@Override
		protected void process() throws IOException {
			// receive shrinks the packet length to the last datagram's size; resetting it keeps a
			// later, larger datagram from being truncated.
			packet.setLength(packet.getData().length);
			udpSocket.receive(packet);
			// When decrypt returns null the datagram is dropped without reaching the protocol.
			if (isCryptStateInitialized()) {
				byte[] buffer = cryptState.decrypt(packet.getData(), packet.getLength());
				if (buffer != null) {
					protocol.processUdp(buffer, buffer.length);
				}
			} else {
				protocol.processUdp(packet.getData(), packet.getLength());
			}
		}
	}

	/**
	 * Last transport used by sendUdpMessage; the protocol-changed event is posted only when this
	 * flips.
	 */
	boolean usingUdp = true;

	// Disconnection
	private volatile boolean disconnecting = false;
	/**
	 * Set by disconnect(); reportError then logs warnings instead of errors.
	 */
	private volatile boolean suppressErrors = false;

	// Host address
	private InetAddress hostAddress;

	// Server data
	private final String host;
	private final int port;

	// User Data
	private final String username;
	private final String password;

	private final String keystorePassword;
	private final File keystoreFile;
	private final boolean useKeystore;

	/**
	 * Guards changes to disconnecting and the host's connection state, and is the monitor given to
	 * both readers; disconnect's notifyAll wakes handleProtocol's wait.
	 */
	private final Object stateLock = new Object();

	/**
	 * Set by setWaitObjects; makes run wait on connectionDelay and is sent once as the
	 * authenticate reconnect flag.
	 */
	private boolean mReconnect;
	private Thread waitThread = null;
	private long additionalDelay = 0;

	/**
	 * A null or empty keystoreFile selects the embedded client certificate in getSocketFactory;
	 * otherwise the JKS file at that path supplies the client key.
	 */
	public NorvivexConnection(NorvivexConnectionHost connectionHost, String host, int port, String username, String password,
			String keystoreFile, String keystorePassword) {
		this.connectionHost = connectionHost;

		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		this.keystorePassword = keystorePassword;

		this.mReconnect = false;

		if ((keystoreFile == null) || (keystoreFile.equals(""))) {
			this.keystoreFile = null;
			useKeystore = false;
		} else {
			this.keystoreFile = new File(keystoreFile);
			LOGGER.info("NorvivexConnection: Using keystore file: " + this.keystoreFile.getAbsolutePath());
			useKeystore = true;
		}
		connectionHost.setConnectionState(1);
	}

	/**
	 * Replaces any previous crypt state; traffic stays unencrypted until the new one reports
	 * itself initialized.
	 */
	public void initCryptState() {
		cryptState = new CryptStateGCMBC();
	}

	public boolean isCryptStateInitialized() {
		return cryptState != null && cryptState.isInitialized();
	}

	public ICryptState getCryptState() {
		return cryptState;
	}

	public String getHost() {
		return host;
	}

	/**
	 * Runs once: later calls return at the flag check. Closing the sockets unblocks both readers,
	 * and notifyAll wakes the connection thread so it can stop them.
	 */
	public final void disconnect() {
		synchronized (stateLock) {
			if (disconnecting) {
				return;
			}

			LOGGER.info("disconnect()");
			disconnecting = true;
			suppressErrors = true;

			try {
				if (tcpSocket != null) {
					tcpSocket.close();
				}
			} catch (IOException e) {
				LOGGER.error(String.format("Error disconnecting TCP socket%s", ExceptionUtils.buildStackTrace(e)));
			}

			if (udpSocket != null) {
				udpSocket.close();
			}

			connectionHost.setConnectionState(0);
			stateLock.notifyAll();
		}
	}

	/**
	 * True only when not disconnecting, both sockets exist, both are open and TCP is connected.
	 */
	public final boolean isConnectionAlive() {
		boolean notDisconnecting = !disconnecting;
		boolean hasUdpSocket = udpSocket != null;
		boolean hasTcpSocket = tcpSocket != null;
		boolean tcpOpen = !tcpSocket.isClosed();
		boolean tcpConnected = tcpSocket.isConnected();
		boolean udpOpen = !udpSocket.isClosed();

		return notDisconnecting && hasUdpSocket && hasTcpSocket && tcpOpen && tcpConnected && udpOpen;
	}

	public void refreshUdpLimit(long limit) {
		this.useUdpUntil = limit;
	}

	/**
	 * Meant to be called before start(): run joins waitThread, sleeps additionalDelay, and treats
	 * the attempt as a reconnect.
	 */
	public void setWaitObjects(Thread waitThread, long aditionalDelay) {
		this.waitThread = waitThread;
		this.additionalDelay = aditionalDelay;
		mReconnect = true;
	}

	@Override
	public final void run() {
		try {
			if (waitThread != null) {
				waitThread.join();
				waitThread = null;
			}
			// With no delay set this is sleep(0) and returns at once.
			Thread.sleep(additionalDelay);
		} catch (InterruptedException ex) {
			// An interrupt only logs; the connection attempt continues.
			LogManager.getLogger(NorvivexConnection.class.getName()).error(ex);
		}

		boolean connected = false;

		try {
			// Cleared so an instance that was disconnected before can connect again.
			disconnecting = false;
			try {
				if (mReconnect) {
					connectionDelay.run();
				}

				LOGGER.info(String.format("Connecting to host \"%s\", port %s", host, port));
				hostAddress = InetAddress.getByName(host);

				tcpSocket = connectTcp();
				udpSocket = connectUdp();
				connected = true;
			} catch (UnknownHostException e) {
				LOGGER.error(String.format("Host \"%s\" unknown. %s", host, ExceptionUtils.buildStackTrace(e)));
			} catch (ConnectException e) {
				LOGGER.error(String.format("The host refused connection. %s", ExceptionUtils.buildStackTrace(e)));
			} catch (IOException | GeneralSecurityException e) {
				LOGGER.error(String.format("Could not connect to NORVIVEX server \"%s:%s\". %s", host, port,
						ExceptionUtils.buildStackTrace(e)));
			}
			// A success, or a failed first attempt, resets the shared delay; a failed reconnect
			// leaves it as it is for the next try.
			if ((connected) || (!mReconnect)) {
				connectionDelay.reset();
			}

			if (!connected) {
				// Returning still runs the finally block, which sets the state to 0 and cleans up.
				return;
			}

			synchronized (stateLock) {
				// disconnect() may have run while the sockets were being opened; then the state
				// stays as disconnect set it.
				if (disconnecting) {
					return;
				}

				connectionHost.setConnectionState(2);
			}

			try {
				handleProtocol();
			} catch (IOException | InterruptedException e) {
				LOGGER.error(String.format("Connection lost %s. %s", host, ExceptionUtils.buildStackTrace(e)));
			}
		} catch (Exception e) {
			LOGGER.error(ExceptionUtils.buildStackTrace(e));
		} finally {
			synchronized (stateLock) {
				if (!disconnecting) {
					disconnecting = true;
					connectionHost.setConnectionState(0);
				}
			}

			cleanConnection();
		}
	}

	/**
	 * Frames are a short type, an int length and the serialized bytes; the type is the enum
	 * ordinal, so the order of MessageType constants is part of the wire format. Locking on out
	 * keeps frames from different threads from interleaving.
	 */
	public final void sendTcpMessage(MessageType messageType, MessageLite.Builder builder) {
		final MessageLite message = builder.build();

		final short type = (short) messageType.ordinal();
		final int length = message.getSerializedSize();

		if (disconnecting) {
			return;
		}

		try {
			synchronized (out) {
				if (DebugPlugin.isDebug()) {
					DebugPlugin debugPlugin = Globals.SERVICE.getPluginManager().getPlugin(DebugPlugin.class);
					debugPlugin.onProtoMessageSent(messageType, builder);
				}

				out.writeShort(type);
				out.writeInt(length);
				message.writeTo(out);
			}
		} catch (IOException e) {
			handleSendingException(e);
		} catch (NullPointerException e) { // sometimes out is null, probably on disconnecting
			return;
		}
	}

	/**
	 * Synchronized so usingUdp and its events change consistently. forceUdp true with UDP expired
	 * still sends over UDP; forceTcp goes to the TCP branch, which then sends nothing if forceUdp
	 * is also true.
	 */
	public final synchronized void sendUdpMessage(byte[] buffer, int length, boolean forceUdp) {
		final boolean forceTcp = isForceTcp();
		final boolean availableUdp = isUdpAvailable();

		if (forceTcp || (!availableUdp && !forceUdp)) {

			if (usingUdp) {
				LOGGER.info("UDP disabled");
				usingUdp = false;
				Globals.EVENT_BUS.post(new ConnectionProtocolChangedEvent());
			}

			if (!forceUdp) {
				processSendTcpMessage(buffer, length);
			}
		} else {

			if (!usingUdp) {
				LOGGER.info("UDP enabled");
				usingUdp = true;
				Globals.EVENT_BUS.post(new ConnectionProtocolChangedEvent());
			}

			processSendUdpMessage(buffer, length);
		}
	}

	public Thread start(NorvivexProtocol protocol) {
		this.protocol = protocol;

		// Start a new thread for the connection.
		Thread thread = new Thread(this, "NORVIVEXConnection");
		// A daemon thread does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();

		return thread;
	}

	private void processSendUdpMessage(byte[] buffer, int length) {
		DatagramPacket outPacket;

		// The encrypted packet has no address; it goes to the host and port the UDP socket was
		// connected to in connectUdp.
		if (isCryptStateInitialized()) {
			byte[] encryptedBuffer = cryptState.encrypt(buffer, length);
			outPacket = new DatagramPacket(encryptedBuffer, encryptedBuffer.length);
		} else {
			outPacket = new DatagramPacket(buffer, length);
			outPacket.setAddress(hostAddress);
			outPacket.setPort(port);
		}

		if (disconnecting) {
			return;
		}

		try {
			udpSocket.send(outPacket);
		} catch (IOException e) {
			handleSendingException(e);
		}
	}

	/**
	 * Wraps a raw UDP payload in a UDPTunnel frame on the TCP stream, using the same out lock as
	 * sendTcpMessage.
	 */
	private void processSendTcpMessage(byte[] buffer, int length) {
		final short type = (short) MessageType.UDPTunnel.ordinal();

		if (disconnecting) {
			return;
		}

		synchronized (out) {
			try {
				out.writeShort(type);
				out.writeInt(length);
				out.write(buffer, 0, length);
			} catch (IOException e) {
				handleSendingException(e);
			}
		}
	}

	private boolean isForceTcp() {
		// Only the exact string "1" forces TCP; any other value, or the default "0", does not.
		return Globals.SERVICE.getServerManager().getConfigOrDefault("force_tcp", "0").equals("1");
	}

	private boolean isUdpAvailable() {
		return useUdpUntil > System.currentTimeMillis();
	}

	/**
	 * Sockets that never connected are left as they are.
	 */
	private void cleanConnection() {
		if (tcpSocket != null && tcpSocket.isConnected()) {
			try {
				tcpSocket.close();
			} catch (IOException e) {
				LOGGER.error(String.format("IO error while closing the tcp socket. %s", ExceptionUtils.buildStackTrace(e)));
			}
		}

		if (udpSocket != null && udpSocket.isConnected()) {
			udpSocket.close();
		}
	}

	private void handleProtocol() throws IOException, InterruptedException {
		if (disconnecting) {
			return;
		}

		// The streams exist only from here on; sendTcpMessage locks on out, so it cannot send
		// before this point.
		out = new DataOutputStream(tcpSocket.getOutputStream());
		in = new DataInputStream(tcpSocket.getInputStream());

		final NorvivexProto.Version.Builder versionBuilder = NorvivexProto.Version.newBuilder();
		// Fixed version number sent to the server as given.
		versionBuilder.setVersion(262659);
		versionBuilder.setRelease(ClientVersionBuilder.buildVersionString());
		versionBuilder.setOs(OsUtils.getOsName());
		versionBuilder.setOsVersion(OsUtils.getOsVersion());

		final NorvivexProto.Authenticate.Builder authBuilder = NorvivexProto.Authenticate.newBuilder();
		authBuilder.setUsername(username);
		authBuilder.setPassword(password);

		authBuilder.setReconnect(mReconnect);
		// Cleared so the reconnect flag is sent only with this first authenticate.
		mReconnect = false;

		sendTcpMessage(MessageType.Version, versionBuilder);
		sendTcpMessage(MessageType.Authenticate, authBuilder);

		if (disconnecting) {
			return;
		}

		final NorvivexSocketReader tcpReader = new TcpSocketReader(stateLock);
		final NorvivexSocketReader udpReader = new UdpSocketReader(stateLock);

		tcpReader.start();
		udpReader.start();

		// Wait for the disconnect signal while checking periodically if the
		// receiver
		// threads are still running.
		synchronized (stateLock) {
			// wait times out every READ_TIMEOUT, so the silence check is rerun even without
			// notify. Example: last TCP data 12000 ms ago makes 12000 < 10000 false and ends the
			// loop.
			while (!disconnecting && tcpReader.isRunning() && udpReader.isRunning()
					&& (System.currentTimeMillis() - tcpReader.getLastReceived() < READ_TIMEOUT)) {
				stateLock.wait(READ_TIMEOUT);
			}

			// "Connection lost" is reported only when both readers stopped; one stopped reader or
			// a timeout ends silently apart from the state change.
			if (!disconnecting && !tcpReader.isRunning() && !udpReader.isRunning()) {
				reportError("Connection lost", null);
			}
			if (!disconnecting) {
				disconnecting = true;
				connectionHost.setConnectionState(0);
			}
		}

		// Stopping the readers closes both sockets, which unblocks their pending reads.
		tcpReader.stop();
		udpReader.stop();
	}

	/**
	 * @return Flag if exception was handled.
	 */
	private boolean handleSendingException(IOException e) {
		if (disconnecting) {
			return true;
		}

		if (!isConnectionAlive()) {
			LOGGER.error(String.format("Connection lost: %s.", ExceptionUtils.buildStackTrace(e)));
			disconnect();
		} else {
			LOGGER.error(String.format("Error while sending message: %s.", ExceptionUtils.buildStackTrace(e)));
		}

		return false;
	}

	/**
	 * buildStackTrace is called with e null from handleProtocol.
	 */
	private void reportError(final String error, final Exception e) {
		if (suppressErrors) {
			// Only warn if already disconnecting
			LOGGER.warn("Error while disconnecting");
			LOGGER.warn(String.format("%s %s", error, ExceptionUtils.buildStackTrace(e)));
		} else {
			LOGGER.error(String.format("%s %s", error, ExceptionUtils.buildStackTrace(e)));
		}
	}

	/**
	 * Base64 body of a PEM certificate without its BEGIN/END lines; generateCertificateFromString
	 * adds them before parsing.
	 */
	private static String norvivexCA = "" + "MIID4zCCAsugAwIBAgIJAMOjW0oCD6ElMA0GCSqGSIb3DQEBBQUAMIGHMQswCQYD\n"
			+ "VQQGEwJERTEWMBQGA1UECAwNTmllZGVyc2FjaHNlbjERMA8GA1UEBwwISGFubm92\n"
			+ "ZXIxFDASBgNVBAoMC1RBU1NUQSBHbWJIMRYwFAYDVQQDDA1UQVNTVEEgR2FsYXh5\n"
			+ "MR8wHQYJKoZIhvcNAQkBFhBhZG1pbkB0YXNzdGEuY29tMB4XDTE0MDQxNTA5NDY0\n"
			+ "MloXDTQyMDQyODA5NDY0MlowgYcxCzAJBgNVBAYTAkRFMRYwFAYDVQQIDA1OaWVk\n"
			+ "ZXJzYWNoc2VuMREwDwYDVQQHDAhIYW5ub3ZlcjEUMBIGA1UECgwLVEFTU1RBIEdt\n"
			+ "YkgxFjAUBgNVBAMMDVRBU1NUQSBHYWxheHkxHzAdBgkqhkiG9w0BCQEWEGFkbWlu\n"
			+ "QHRhc3N0YS5jb20wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDRgiTG\n"
			+ "2rVC+TT7SHLzDl6cjbjOnoykRD5QZmuL/f5TLtJn5s7OxW+snnVT6Exr73xZfB1R\n"
			+ "Vs9XwN0aQ1JUy0kBlJUlgdVikmRLFGlwglMZHzsCkJBzaedcfKEQmd4+mPSRZRt1\n"
			+ "ArfH4gGy3TsSfvzLr0uUs95m4mvGtVm97sExOW77EULO0ee8v/CFdfiJnuZ4jApD\n"
			+ "oKgPvgQZf5CdQV5qisSqbyHjIxkY8cKl3HY2W9sLXlQeMwjgxoP0ZkvXN0qdjT0X\n"
			+ "dmIJNQOX9I8NduoCUC3GADMt8zjwZV1YGZEN7p7CGZAyI1f2yh14MpNtDfuQfJue\n"
			+ "uaRWZnTMLeKe4CpdAgMBAAGjUDBOMB0GA1UdDgQWBBTum82AScBBMfwulIFAjVqE\n"
			+ "qZ1P4jAfBgNVHSMEGDAWgBTum82AScBBMfwulIFAjVqEqZ1P4jAMBgNVHRMEBTAD\n"
			+ "AQH/MA0GCSqGSIb3DQEBBQUAA4IBAQCpRbKxoshHQjtNSPFaSr6R1xh3wbXNaD0K\n"
			+ "Zjt6o6IVyrBi8Vf730yWUsAxIj65i1BIjecLwAhwzEunxv1v4gAgujzZ7NytaeVZ\n"
			+ "ze+pSKpIg9hWu5QeZNpG3mu5JkZq0xVqFpSOjR9exSGo1vTiiBoMUuxsg0DQeyqm\n"
			+ "plFp1yyihCCgp2my31fsjvZlx4TxdwL1oojSsVFWtboDfRT7e/1tvdgbxPL2XQdf\n"
			+ "9J5wr+de1VfDlYK98F9ZjkSW+k9lQS8Q6sTevH4UXQ3WwYHk03/l38t1XaC7kuyi\n"
			+ "Qj2Wl9YqKm2GHWXw6rBpj+16Cg790a6HjMGplvVmZqAqp8kqvDdo\n";

	/**
	 * Base64 PEM body of the client certificate chain, parsed by generateCertificatesFromString
	 * for the key entry.
	 */
	private static String clientCrt = ""
			+ "MIIDqjCCApKgAwIBAgIJAOk/hnp6bXWLMA0GCSqGSIb3DQEBBQUAMIGHMQswCQYD\n"
			+ "VQQGEwJERTEWMBQGA1UECAwNTmllZGVyc2FjaHNlbjERMA8GA1UEBwwISGFubm92\n"
			+ "ZXIxFDASBgNVBAoMC1RBU1NUQSBHbWJIMRYwFAYDVQQDDA1UQVNTVEEgR2FsYXh5\n"
			+ "MR8wHQYJKoZIhvcNAQkBFhBhZG1pbkB0YXNzdGEuY29tMB4XDTE0MDQxNTE0NDI0\n"
			+ "MVoXDTE1MDgyODE0NDI0MVowgYcxCzAJBgNVBAYTAkRFMRYwFAYDVQQIDA1OaWVk\n"
			+ "ZXJzYWNoc2VuMREwDwYDVQQHDAhIYW5ub3ZlcjEUMBIGA1UECgwLVEFTU1RBIEdt\n"
			+ "YkgxFjAUBgNVBAMMDVRBU1NUQSBDbGllbnQxHzAdBgkqhkiG9w0BCQEWEGFkbWlu\n"
			+ "QHRhc3N0YS5jb20wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCb2bse\n"
			+ "v3RsX3q7EUBjgLvzSUrchukM7y5Rl9gQr/doz61dexSPYwS9+6O/QFlboHcFhVq8\n"
			+ "jedxuCAkNafvn8slDrUKyeXviYcO+bVy/kMOieRtCYC6uWrbtczitGlYNjk2JfTb\n"
			+ "q8yJGrvuedBb39AS1G9yXbUXFNQ6mhq5BdyZZhWFOzYCnQZ5DIafUdMFFnbUE3jH\n"
			+ "1msVPRb1a2u+bs4peukEF+a9dpqtxEKXPqhEZLgfHz9kDbww8IkQ2A7cTLgnhyzf\n"
			+ "tQ3zQZYVrEZy88M/PRUM11yRVbjI3pRPBtpk6lYMcEZn/G8npP3srIhdl82sEsPb\n"
			+ "xUNLRteCW4fPTKrRAgMBAAGjFzAVMBMGA1UdJQQMMAoGCCsGAQUFBwMCMA0GCSqG\n"
			+ "SIb3DQEBBQUAA4IBAQCSlfXF5szmVLTqlqEm82fwguId2yaG4AxIshAooYhN7crP\n"
			+ "sIWo5p9wKClrsfB7lzcJhwb8J4TN30+9Qp2lxvrl6kL3UB9v7A7pY2P3HikXxuDZ\n"
			+ "SglMRRu/YYvCA1b8c5EPed+OPl6Jy4UrrEREML/ogX0lQrtMj/fTAxSwK+ZSeIlv\n"
			+ "HhMDUUZ6pvUp/xEGKM/pJlnwpJw70ZoBjt/gxXpYUsGo/FSObpw+B9zAVpFCFP3C\n"
			+ "HjPJKkcV5juKGCf8I9aKoCjE9tBxiBAk7KmsvdDmGhfi7fwFu7EVG+LggdtelVwU\n"
			+ "R85PkgKquLiRJNe13LG8nv2zmRhYNFK23kY6XCkQ\n";

	/**
	 * Base64 PKCS#8 body; generatePrivateKeyFromString strips its whitespace before decoding.
	 */
	private static String clientKey = ""
			+ "MIIDwFTKBOVHKinjcyqW5g5XSHTPODLQXAiaauZxYlHDIdAQPXIw0jcld1ZsQ1f9\n"
			+ "EUBzzSehPOlokopJ6u3Iu9xVc/xal12tutHNWnG0+3U/UXbjkWbEgWt4glucbJWs\n"
			+ "Nafbg8wqJdPQnmNzeRoI+oRh/cOUseVbKSW4gRnofkxrwYkFJzq5CrAwa8tQKlyp\n"
			+ "edBd84EW4Z3qJaUSBDB4rtd7ZsfQBaPSRxBEmLQ7CGqnLkZBHymBG5hC9gnQNEx9\n"
			+ "a2u+xa1rceyMU+o8jdxfbDOQDrrIHGofAl2jYmzt0DtL9N1vEYanxylkyG1uLESB\n"
			+ "rEZe19K/NSWS22lLIajQ1eUDEtid1aJVyEEy/Q4xhY4shJxye45lXmEupMEHEsxZ\n"
			+ "W4fDJMvSTlTVOQLQclQJHIBHi7ipj+ghuFiSEo9xYQoXyWAqiBgNC3uCM5Z6kssY\n"
			+ "HxB8aMN7MGseOrXXoqGypkc568wKpVwthUQpkHplo5yoW49Xrla6EYAHsT56qJ9F\n"
			+ "NoxZQNobyQU4rCJpG/bSgGk+BYKitZ35DesmEHsMzl58NuaxHdNFnKaWZu6wh5xj\n"
			+ "C8lN8aKM/TvGwTi0nfmZgfTMVYYAONdop443k6wsoEkZADMAOydERodVRgY+gZqu\n"
			+ "HUEy/AZ+WcptCqlmectnfUEceVsQbxPL4gLK+zOEHoKf1iXWUj5+m2ZsB7gYzLlN\n"
			+ "8motAfe+UPz6VOko6Lqtm0tqIGNVttqguLVnJBtOCjvNqWDQyjIpFWSS08HadgcK\n"
			+ "AOMuZGA6LSsvsMJTiHtvzfUUJXsI/mSFmo5MY8Jse4J94t8C7JVo0fqQX8sHqm9R\n"
			+ "rlR1eqEl7RCqggSsaP80CZxtBG8Imtb5wlxa5JN6UBCDrpMiX2CQ8iUQYDPGc9KF\n"
			+ "5DjlElVvvr2cKRZ+lgjk0qhaiC2ZmPQBmSdjdEfmwPdizFflXyhAz82BNuyFDIHM\n"
			+ "2Du02tyOJ/howPyo0QEdPCiz9tMeABJdpOEbBk1a/MIJyQeQeUBmrPGQQjwwO30d\n"
			+ "BHmTNInJKgjqWbxqmnLW01XOqjFEGRaQNYVIDlA+O7D9AMjOX9o8HvRSeWPqecV5\n"
			+ "irTNUg7XIJ2VkOQC49D7Fp0g6fVhitk64wKL55qLJdRGwZiL8qzXNPzXIua15Z2b\n"
			+ "tXT9cqrqPGkSasWzDVrdHh/ttKevNNjXjGBKE89A0/nTN6hDZhO3Lvc3R1Ix6iZj\n"
			+ "6k83IAOoYJcuZEFSgiszIsJ1aKS09LwzmWJcrtqipizzLaiTQg//UyI5bVTAsJYw\n"
			+ "oQ89iCFpkO+ZxToGeMxuUbwn0w368MPl4NJtc9xyPCTjNHEFSpnNEyu887pjq3Yq\n"
			+ "VCumbHmMFO+u+dcq9h6GhmISpG3/Rku+DGDFNLVvK4g3sqx9IGEQf82dvsiFanDo\n"
			+ "lq6imXfSxcwGWNR3t0qexO0TpBADn85L98JCVpnuKlDPTdj4RFOmVXWGsRj71O2c\n"
			+ "SnYCCbYKCuM18KdUX4y6IauUbokD54qWlJzLPuKbrrouaSh8/lOLZEOFrZvj4W6Y\n"
			+ "aDwLwvcnMpTtVvaW45J4O4AUYSuN/Hwk4a6vUTG4zQFvNIFmzIqBNubAPmbTR3M7\n"
			+ "27SjwvU1sV8s9bv9EuhIP9m=\n";

	/**
	 * Builds a TLS factory whose key managers come from the keystore file or the embedded client
	 * pair, and whose trust store holds the bundled CA plus any certificates from the JVM trust
	 * store setting.
	 */
	private SSLSocketFactory getSocketFactory() throws KeyStoreException, UnrecoverableKeyException,
			CertificateException, NoSuchProviderException, IOException, NoSuchAlgorithmException,
			KeyManagementException {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

		if (useKeystore) {
			char[] password = null;

			KeyStore keystore = KeyStore.getInstance("JKS");
			InputStream is = new FileInputStream(keystoreFile);

			// A null or empty password leaves password null, so KeyStore.load skips the integrity
			// check.
			if ((keystorePassword != null) && (!keystorePassword.equals(""))) {
				password = keystorePassword.toCharArray();
			}

			// The resource form closes the file stream after loading even when load throws.
			try (is) {
				keystore.load(is, password);
			}
			kmf.init(keystore, password);
		} else {
			KeyStore keystore = KeyStore.getInstance("JKS");
			keystore.load(null, null);
			try {
				// The key entry uses an empty password, matching the empty password given to
				// kmf.init below.
				keystore.setKeyEntry("clientCert", generatePrivateKeyFromString(clientKey), new char[0],
						generateCertificatesFromString(clientCrt));
			} catch (KeyStoreException e) {
				// The embedded client key does not parse; the connection goes on without it.
				LOGGER.warn(String.format("Client key not loaded. %s", e.getMessage()));
			}
			kmf.init(keystore, new char[0]);
		}

		SSLContext sslContext = SSLContext.getInstance("TLS");
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");

		KeyStore trustStore = KeyStore.getInstance("JKS");
		trustStore.load(null, null);
		trustStore.setCertificateEntry("norvivexCA", generateCertificateFromString(norvivexCA));
		// Certificates in a trust store named by the JDK's javax.net.ssl.trustStore setting are
		// trusted as well.
		String extraTrustStore = System.getProperty("javax.net.ssl.trustStore");
		if (extraTrustStore != null) {
			// This KeyStore.getInstance overload detects the file's type; a missing password
			// property becomes an empty one.
			KeyStore extra = KeyStore.getInstance(new File(extraTrustStore),
					System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray());
			// Each alias is copied as a certificate entry, so private keys in that store are never
			// added.
			for (String alias : Collections.list(extra.aliases())) {
				trustStore.setCertificateEntry(alias, extra.getCertificate(alias));
			}
		}

		tmf.init(trustStore);

		// Only trust server certificates issued by the bundled CA or the configured trust store.
		sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

		return sslContext.getSocketFactory();
	}

	/**
	 * Wraps the body in PEM header lines; on a parse error it prints the trace and returns null.
	 */
	protected X509Certificate generateCertificateFromString(String pem) {
		X509Certificate cert = null;
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(
					("-----BEGIN CERTIFICATE-----\n" + pem + "-----END CERTIFICATE-----\n").getBytes()));
		} catch (CertificateException e) {
			e.printStackTrace();
		}
		return cert;
	}

	/**
	 * Parses every certificate in the PEM text, in order, into an array; returns null on a parse
	 * error.
	 */
	protected X509Certificate[] generateCertificatesFromString(String pem) {
		X509Certificate[] certs = null;

		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

			Collection<? extends Certificate> certCollection = certFactory.generateCertificates(new ByteArrayInputStream(
					("-----BEGIN CERTIFICATE-----\n" + pem + "-----END CERTIFICATE-----\n").getBytes()));

			certs = new X509Certificate[certCollection.size()];

			int i = 0;
			for (Certificate c : certCollection) {
				certs[i] = (X509Certificate) c;
				i++;
			}
		} catch (CertificateException e) {
			e.printStackTrace();
		}
		return certs;
	}

	/**
	 * Decodes Base64 PKCS#8 after removing whitespace; returns null when RSA or the key spec is
	 * rejected.
	 */
	protected RSAPrivateKey generatePrivateKeyFromString(String pem) {
		RSAPrivateKey key = null;

		try {
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(
					BaseEncoding.base64().decode(CharMatcher.WHITESPACE.removeFrom(pem)));
			KeyFactory factory = KeyFactory.getInstance("RSA");
			key = (RSAPrivateKey) factory.generatePrivate(spec);
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			e.printStackTrace();
		}
		return key;
	}

	/**
	 * The handshake runs here, so certificate or protocol failures surface as exceptions caught in
	 * run.
	 */
	protected Socket connectTcp() throws NoSuchAlgorithmException, KeyManagementException, IOException,
			KeyStoreException, UnrecoverableKeyException, CertificateException, NoSuchProviderException {
		SSLSocketFactory factory = getSocketFactory();
		SSLSocket sslSocket = (SSLSocket) factory.createSocket(hostAddress, port);
		sslSocket.setUseClientMode(true);
		sslSocket.setKeepAlive(true);
		// Only TLS 1.2 and 1.3 are offered.
		sslSocket.setEnabledProtocols(new String[] { "TLSv1.2", "TLSv1.3" });
		sslSocket.startHandshake();
		LOGGER.info("TCP/SSL socket opened");
		return sslSocket;
	}

	/**
	 * Sets the field and returns the same socket; connecting makes it send to and receive from
	 * only that host and port.
	 */
	protected DatagramSocket connectUdp() throws SocketException, UnknownHostException {
		udpSocket = new DatagramSocket();
		udpSocket.connect(hostAddress, port);
		LOGGER.info("UDP Socket opened");
		return udpSocket;
	}
}
