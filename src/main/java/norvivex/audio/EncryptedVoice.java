/*
 * Loads a bundled table of prepared voice packets and hands them out by sequence number. init()
 * refills the shared list under its lock from a resource of length-prefixed records, and
 * getEncPacket() picks from it under the same lock.
 */
package norvivex.audio;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.dc.common.ExceptionUtils;

public class EncryptedVoice {

    private static final Logger LOGGER = LogManager.getLogger(EncryptedVoice.class.getName());
    public static ArrayList<byte[]> DATA = new ArrayList<>(215);

    public static void init() {
        synchronized (DATA) {
            DATA.clear();
            InputStream reader = null;
            try {
                reader = EncryptedVoice.class.getResourceAsStream("/audio/evoice.raw");
                int read, len;
                byte[] buff;
                // Each record is one length byte followed by that many bytes; a length byte of 0,
                // or the end of the stream, stops the loading.
                while ((len = reader.read()) > 0) {
                    len = len & 0xFF;
                    buff = new byte[len];
                    read = 0;
                    // read may return fewer bytes than asked for, so it is called again until the
                    // record is full.
                    while (len - read > 0) {
                        read += reader.read(buff, read, len - read);
                    }
                    DATA.add(buff);
                }
            } catch (Exception ex) {
                LOGGER.error(ExceptionUtils.buildStackTrace(ex));
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ex) {
                        LOGGER.error(ExceptionUtils.buildStackTrace(ex));
                    }
                }
            }
        }
    }

    public static byte[] getEncPacket(int seq) {
        synchronized (DATA) {
            byte[] ep = null;
            int len = DATA.size();
            if (len > 0) {
                // The sequence number wraps around the table: with 10 packets loaded, sequence 23
                // picks index 3. An empty table gives null.
                len = seq % len;
                ep = DATA.get(len);
            }

            return ep;
        }
    }

}
