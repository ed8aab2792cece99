/*
 * Static helpers for the video call plugin. It holds the string constants for call events, builds
 * a new call record, reads a payload type out of a raw video packet, and frees the dynamic call
 * tied to a user's channel. The helpers share no state and can be called in any order.
 */
package norvivex.plugins.video_call.util;

import java.util.Arrays;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.dguc.DGUCPlugin;
import norvivex.plugins.dguc.DynamicCall;
import norvivex.plugins.video_call.model.VideoCall;
import norvivex.plugins.video_call.model.VideoCallDirection;
import norvivex.plugins.video_call.model.VideoCallState;
import norvivex.service.PacketDataStream;

public class VideoCallUtils {

    public static final String VIDEO_CALL_STOP = "VIDEO_NORVIVEX_CALL_STOP";
    public static final String VIDEO_CALL_START = "VIDEO_NORVIVEX_CALL_START";
    public static final String VIDEO_RINGING = "VIDEO_NORVIVEX__OUTGOING_RINGING";
    public static final String VIDEO_CALL = "VIDEO_NORVIVEX_INCOMING_CALL";
    public static final String VIDEO_CALL_PING = "VIDEO_NORVIVEX_CALL_PING";
    public static final String VIDEO_CALL_CAMERA_ON = "VIDEO_NORVIVEX_CALL_CAMERA_ON";
    public static final String VIDEO_CALL_CAMERA_OFF = "VIDEO_NORVIVEX_CALL_CAMERA_OFF";
    public static final String VIDEO_CALL_MIC_ON = "VIDEO_NORVIVEX_CALL_MIC_ON";
    public static final String VIDEO_CALL_MIC_OFF = "VIDEO_NORVIVEX_CALL_MIC_OFF";

    /**
     * Every call built here starts in the Initiated state. Only the participant id and the
     * direction come from the caller.
     */
    public static VideoCall newVideoCall(int participant, VideoCallDirection direction){
        VideoCall videoCall = new VideoCall();
        videoCall.setParticipant(participant);
        videoCall.setState(VideoCallState.Initiated);
        videoCall.setDirection(direction);

        return videoCall;
    }

    /**
     * Input of fewer than 6 bytes returns 0 at once. Otherwise the stream moves past the leading
     * byte and three header values, and pds.size() becomes the offset where the copied payload
     * starts. The result is the second payload byte masked with 127. For example, a second byte of
     * 0xE0 (224) gives 224 & 127 = 96.
     */
    public static int getVideoPacketPayloadType(byte[] buffer, int size){

        if(size < 6){
            return 0;
        }

        PacketDataStream pds = new PacketDataStream(buffer);

        pds.rewind();
        pds.next();

        // skip the three header values
        pds.readLong();

        pds.readLong();

        pds.readLong();

        byte[] bytes = Arrays.copyOfRange(buffer, pds.size(), size);

        // payload type is the low 7 bits of the second byte
        int pt = bytes[1] & 127;

        return pt;
    }

    /**
     * If the user's channel has no dynamic call, nothing happens. Otherwise the call is removed by
     * its id through the DGUC plugin.
     */
    public static void releaseDynamicCall(User user){

        DGUCPlugin plugin = Globals.SERVICE.getPluginManager().getPlugin(DGUCPlugin.class);

        DynamicCall call = plugin.getDynamicCall(user.getChannel());

        if(call != null){
            plugin.removeDynamicCall(call.getCallId(), null);
        }
    }

}
