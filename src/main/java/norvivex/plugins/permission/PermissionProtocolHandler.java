/*
 * Turns incoming PermissionQuery replies into plugin updates. handleMessage ignores every other
 * message type and parses the payload as a protobuf PermissionQuery. Its channel id and mask are
 * passed to PermissionPlugin.onPermissionsReceived on the JavaFX application thread.
 */
package norvivex.plugins.permission;

import com.google.protobuf.InvalidProtocolBufferException;

import de.vontis.vontis.NorvivexProto;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.dc.common.ExceptionUtils;
import norvivex.plugins.ProtocolHandler;
import norvivex.service.MessageType;
import norvivex.service.ProtocolContext;

public class PermissionProtocolHandler extends ProtocolHandler {

    private static final Logger LOGGER = LogManager.getLogger(PermissionProtocolHandler.class.getName());

    private final PermissionPlugin permissionPlugin;

    public PermissionProtocolHandler(final PermissionPlugin permissionPlugin) {
        this.permissionPlugin = permissionPlugin;
    }

    @Override
    public void handleMessage(MessageType type, byte[] protoBufMessage, ProtocolContext context) {
        if (type == MessageType.PermissionQuery) {
            handlePermissionQueryMessage(protoBufMessage);
        }
    }

    private void handlePermissionQueryMessage(final byte[] protoBufMessage) {
        try {
            NorvivexProto.PermissionQuery permissionQuery = NorvivexProto.PermissionQuery.parseFrom(protoBufMessage);
            final int channelId = permissionQuery.getChannelId();
            final int permissions = permissionQuery.getPermissions();
            // Deferred with runLater so the cache write and the observer callbacks run on the
            // JavaFX thread, where observers can touch the scene graph.
            Platform.runLater(() -> permissionPlugin.onPermissionsReceived(channelId, permissions));
        } catch (InvalidProtocolBufferException exception) {
            // Malformed payloads are logged and dropped; the plugin keeps whatever mask it already
            // had for that channel.
            LOGGER.error(ExceptionUtils.buildStackTrace(exception));
        }
    }

}
