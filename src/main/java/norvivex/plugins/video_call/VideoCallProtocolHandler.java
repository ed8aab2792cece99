/*
 * Routes incoming video-call traffic. Notification messages are parsed as protobuf, filtered, and
 * mapped by their type string onto event-service calls, while media packets are split into video
 * and audio by payload type and handed to the stream service. Non-notification messages, empty
 * types, unknown types and notifications that fail the relevance check are dropped without effect.
 * A malformed protobuf is logged and dropped.
 */
package norvivex.plugins.video_call;

import com.google.protobuf.InvalidProtocolBufferException;

import de.vontis.vontis.NorvivexProto;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.Globals;
import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.core.NorvivexDC;
import norvivex.model.User;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.video_call.model.VideoCall;
import norvivex.plugins.video_call.model.VideoCallAction;
import norvivex.plugins.video_call.model.VideoCallDirection;
import norvivex.plugins.video_call.service.EventService;
import norvivex.plugins.video_call.service.StreamService;
import norvivex.plugins.video_call.util.VideoCallUtils;
import norvivex.service.MessageType;
import norvivex.service.ProtocolContext;

public class VideoCallProtocolHandler extends ProtocolHandler {
    private static final Logger logger = LogManager.getLogger(NorvivexDC.class);

    private final EventService eventService;
    private final StreamService streamService;

    public VideoCallProtocolHandler(EventService eventService, StreamService streamService) {
        this.eventService = eventService;
        this.streamService = streamService;
    }

    @Override
    public void handleMessage(MessageType type, byte[] protoBufMessage, ProtocolContext context) {
        try {
            if (type != MessageType.Notification) {
                return;
            }

            // parseFrom throws InvalidProtocolBufferException on malformed bytes, and the catch
            // below handles it.
            NorvivexProto.Notification not = NorvivexProto.Notification.parseFrom(protoBufMessage);

            String messageType = not.getType();
            if (!StringUtils.isNotEmpty(messageType)) {
                return;
            }

            // Only the incoming-call type may arrive without an existing call. Every other type
            // needs a current call whose participant resolves to a known user.
            if (isVideoCallMessageActual(not)) {
                switch (messageType) {
                    case "VIDEO_NORVIVEX_INCOMING_CALL":
                        // The notification's actor is passed as the remote user's id, and the call
                        // is marked incoming.
                        eventService.onInitCall(not.getActor(), VideoCallDirection.Incoming);
                        break;

                    case "VIDEO_NORVIVEX_CALL_STOP":
                        eventService.onStopCall();
                        break;

                    case "VIDEO_NORVIVEX__OUTGOING_RINGING":
                        eventService.onWaitCall();
                        break;

                    case "VIDEO_NORVIVEX_CALL_START":
                        eventService.onStartCall();
                        break;

                    case "VIDEO_NORVIVEX_CALL_PING":
                        // Ping and the microphone and camera toggles are forwarded as actions, not
                        // as state changes.
                        eventService.handleAction(VideoCallAction.Ping);
                        break;

                    case "VIDEO_NORVIVEX_CALL_MIC_ON":
                        eventService.handleAction(VideoCallAction.Microphone_on);
                        break;

                    case "VIDEO_NORVIVEX_CALL_MIC_OFF":
                        eventService.handleAction(VideoCallAction.Microphone_off);
                        break;

                    case "VIDEO_NORVIVEX_CALL_CAMERA_ON":
                        eventService.handleAction(VideoCallAction.Camera_on);
                        break;

                    case "VIDEO_NORVIVEX_CALL_CAMERA_OFF":
                        eventService.handleAction(VideoCallAction.Camera_off);
                        break;
                }
            }
        } catch (InvalidProtocolBufferException exception) {
            logger.error(ExceptionUtils.buildStackTrace(exception));
        }
    }

    private boolean isVideoCallMessageActual(NorvivexProto.Notification not) {
        String type = not.getType();
        VideoCall videoCall = eventService.getCurrentCall();
        User user = null;
        // With no current call the user stays null. A participant id that the user manager cannot
        // resolve also leaves it null.
        if (videoCall != null) {
            user = Globals.SERVICE.getUserManager().getUser(videoCall.getParticipant());
        }

        // For example, a CALL_STOP that arrives with no current call returns false here and is
        // ignored.
        return user != null || type.equals("VIDEO_NORVIVEX_INCOMING_CALL");
    }

    /**
     * The buffer holds length valid bytes, and the payload type read from them decides which
     * stream service handler receives the packet.
     */
    public void handleVideoPacket(byte[] buffer, int length, ProtocolContext context) {
        int payloadType = VideoCallUtils.getVideoPacketPayloadType(buffer, length);

        // payload type 96 carries video, anything else is treated as audio
        if (payloadType == 96) {
            streamService.handleVideo(buffer, length, context);
        } else {
            streamService.handleAudio(buffer, length, context);
        }
    }
}
