/*
 * Runnable that sends a TCP ping and a UDP ping every 2 seconds, both carrying the current time.
 * The constructor writes the UDP header (type bits and session) once. Each pass of the loop only
 * rewrites the timestamp bytes. The loop ends when the connection is no longer alive or the thread
 * is interrupted.
 */
package norvivex.service;

import de.vontis.vontis.NorvivexProto;

import org.apache.logging.log4j.LogManager;

/**
 * retriggering ping<br>
 * sends tcp and udp pings
 */
class PingThread implements Runnable {

    private final NorvivexConnection mc;
    /**
     * The whole 17-byte buffer is sent every time, whatever the header size.
     */
    private final byte[] udpBuffer = new byte[17];

    /**
     * size of the header written to the udpBuffer
     */
    public int size;

    /**
     * Only an interrupt sets this to false.
     */
    private boolean running = true;

    /**
     * @param session    for udp-ping
     */
    public PingThread(NorvivexConnection connection, int session) {
        mc = connection;
        // 1 << 5 is 32. It puts the type value 1 above the low five bits of the first byte.
        udpBuffer[0] = (1 << 5); // type must be Ping (=1)
        PacketDataStream pds = new PacketDataStream(udpBuffer);
        pds.rewind();
        pds.next();
        pds.writeLong(session);
        // This is the offset just past the session value, and the timestamp bytes are placed after
        // it.
        size = pds.size();
    }

    @Override
    public final void run() {
        while (running && mc.isConnectionAlive()) {
            try {
                final long timestamp = System.currentTimeMillis();

                // tcp-ping with timestamp
                NorvivexProto.Ping.Builder p = NorvivexProto.Ping.newBuilder();
                p.setTimestamp(timestamp);
                mc.sendTcpMessage(MessageType.Ping, p);

                // udp-ping with timestamp
                udpBuffer[size + 1] = (byte) ((timestamp >> 56) & 0xFF);
                udpBuffer[size + 2] = (byte) ((timestamp >> 48) & 0xFF);
                udpBuffer[size + 3] = (byte) ((timestamp >> 40) & 0xFF);
                udpBuffer[size + 4] = (byte) ((timestamp >> 32) & 0xFF);
                udpBuffer[size + 5] = (byte) ((timestamp >> 24) & 0xFF);
                udpBuffer[size + 6] = (byte) ((timestamp >> 16) & 0xFF);
                udpBuffer[size + 7] = (byte) ((timestamp >> 8) & 0xFF);
                udpBuffer[size + 8] = (byte) (timestamp & 0xFF);
                mc.sendUdpMessage(udpBuffer, udpBuffer.length, true);

                Thread.sleep(2000);
            } catch (InterruptedException e) {
                LogManager.getLogger(PingThread.class.getName()).info("PingThread interrupted, stop pinging");
                running = false;
            }
        }
    }
}
