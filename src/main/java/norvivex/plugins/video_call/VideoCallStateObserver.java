/*
 * Callback contract for call state transitions and in-call actions, implemented by the controller
 * and the connection keeper.
 */
package norvivex.plugins.video_call;

import norvivex.plugins.video_call.model.VideoCall;
import norvivex.plugins.video_call.model.VideoCallAction;

public interface VideoCallStateObserver {

    void onStateChanged(VideoCall videoCall);
    void onActionReceived(VideoCallAction action);
}
