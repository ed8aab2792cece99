/*
 * Contract for driving one video call. The onX methods move the current call through its
 * lifecycle, sendMessage notifies the participant, and registered observers hear of state changes
 * and received actions.
 */
package norvivex.plugins.video_call.service;

import norvivex.plugins.video_call.VideoCallStateObserver;
import norvivex.plugins.video_call.model.VideoCall;
import norvivex.plugins.video_call.model.VideoCallAction;
import norvivex.plugins.video_call.model.VideoCallDirection;

public interface EventService {

    void onInitCall(int event, VideoCallDirection videoCallDirection);

    void onStopCall();

    void onStartCall();

    void onWaitCall();

    void sendMessage(String message);

    void handleAction(VideoCallAction action);

    VideoCall getCurrentCall();

    void registerObserver(VideoCallStateObserver observer);

    void unregisterObserver(VideoCallStateObserver observer);
}
