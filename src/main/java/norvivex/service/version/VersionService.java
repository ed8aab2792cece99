/*
 * Checks the server's version message and disconnects when the client may not talk to that server.
 * handleMessage ignores every message type except Version. It decodes that message, rejects major
 * versions below 3, and compares the release string against the bridge marker. Each rejection
 * prints localized texts on the JavaFX thread and disconnects the shared service.
 */
package norvivex.service.version;

import de.vontis.vontis.NorvivexProto;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.Globals;
import norvivex.dc.common.ExceptionUtils;
import norvivex.plugins.ProtocolHandler;
import norvivex.service.MessageType;
import norvivex.service.ProtocolContext;
import norvivex.service.Service;

public class VersionService extends ProtocolHandler implements Service {

    private static final Logger LOGGER = LogManager.getLogger(VersionService.class.getName());
    private static final String ENCRYPTION_POSTFIX = "(Encryption)";
    private static final String NO_ENCRYPTION_POSTFIX = "(NoEncryption)";
    private static final String BRIDGE_VERSION_STRING = "NORVIVEX BRIDGE";
    private static final int MIN_ALLOWED_MAJOR_SERVER_VERSION = 3;

    @Override
    public ProtocolHandler getProtocolHandler() {
        return this;
    }

    @Override
    public void handleMessage(MessageType type, byte[] protoBufMessage, ProtocolContext context) {
        if (type == MessageType.Version) {
            handleVersionMessage(protoBufMessage);
        }
    }

    private void handleVersionMessage(byte[] buffer) {
        try {
            NorvivexProto.Version version = NorvivexProto.Version.parseFrom(buffer);

            // The major version sits in bits 16 to 23; for example, 0x030102 gives (0x030102 >>
            // 16) & 0xff = 3.
            int serverMajorVersion = (version.getVersion() >> 16) & 0xff;

            // major versions below 3 (2, 1, 0) are not supported
            if (serverMajorVersion < MIN_ALLOWED_MAJOR_SERVER_VERSION) {
                showErrorAndDisconnect("incompatible_client", "application_should_be_updated");
            } else {
                // Only an exact, case-sensitive match against the bridge release string marks a
                // bridge peer.
                boolean connectedToBridge = version.getRelease().equals(BRIDGE_VERSION_STRING);
                boolean isTRPro = "WUNDERKIND-TR".equals("WUNDERKIND-TRPro");

                if (connectedToBridge && !isTRPro) {
                    showErrorAndDisconnect("incompatible_client", "this_type_of_client_cant_connect_to_bridge");
                }

                if (!connectedToBridge && isTRPro) {
                    showErrorAndDisconnect("incompatible_client", "this_type_of_client_cant_connect_to_server");
                }
            }
        } catch (Exception ex) {
            // Any exception, including a parse failure or a text key missing from the bundle, is
            // only logged and leaves the connection as it is.
            LOGGER.error(ExceptionUtils.buildStackTrace(ex));
        }
    }

    /**
     * Both texts are looked up on the calling thread, and only the printing is queued on the
     * JavaFX thread. disconnect runs immediately, without waiting for the print.
     */
    private void showErrorAndDisconnect(String shortDescriptionKey, String fullDescriptionKey) {
        String shortDescription = Globals.NOTIFICATION_BUNDLE.getString(shortDescriptionKey);
        String fullDescription = Globals.NOTIFICATION_BUNDLE.getString(fullDescriptionKey);

        Platform.runLater(() -> System.err.println(shortDescription + "  " + fullDescription));
        Globals.SERVICE.disconnect();
    }
    
}
