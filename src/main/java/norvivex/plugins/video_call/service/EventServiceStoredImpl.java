/*
 * Keeps the single current call, sends its lifecycle notifications to the participant through the
 * connection manager, and passes every state change and action on to registered observers.
 * onInitCall must run first, because it creates the call and a fresh connection keeper observer.
 * onStartCall, onWaitCall and sendMessage all dereference the current call. onStopCall releases
 * the user's dynamic call and clears the call, so another onInitCall is needed before those
 * methods can be used again.
 */
package norvivex.plugins.video_call.service;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import de.vontis.vontis.NorvivexProto;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.plugins.video_call.VideoCallConnectionKeeper;
import norvivex.plugins.video_call.VideoCallStateObserver;
import norvivex.plugins.video_call.model.VideoCall;
import norvivex.plugins.video_call.model.VideoCallAction;
import norvivex.plugins.video_call.model.VideoCallDirection;
import norvivex.plugins.video_call.model.VideoCallState;
import norvivex.plugins.video_call.util.VideoCallUtils;
import norvivex.service.MessageType;
import norvivex.service.NorvivexService;

public class EventServiceStoredImpl implements EventService {

    private static final Logger LOGGER = LogManager.getLogger(EventServiceStoredImpl.class.getName());

    private final NorvivexService.ConnectionManager connectionManager;

    private final NorvivexService.UserManager userManager;

    /**
     * Exists only from onInitCall until the next stop or init, and stays registered as an observer
     * for that whole time.
     */
    private VideoCallConnectionKeeper connectionKeeper;

    /**
     * Observers are called in registration order.
     */
    private List<VideoCallStateObserver> observers;

    /**
     * Null before the first onInitCall and after onStopCall.
     */
    private VideoCall currentCall;

    public EventServiceStoredImpl(NorvivexService.ConnectionManager connectionManager, NorvivexService.UserManager userManager) {
        this.connectionManager = connectionManager;
        this.userManager = userManager;
        observers = new ArrayList<>();
    }

    public void onInitCall(int participantId, VideoCallDirection direction) {
        LOGGER.info("{} video call to id {}", direction, participantId);
        currentCall = VideoCallUtils.newVideoCall(participantId, direction);
        // Tears down any keeper left from an earlier call, so only one keeper is ever registered.
        removeTaskTimer();
        connectionKeeper = new VideoCallConnectionKeeper(this);
        registerObserver(connectionKeeper);
        // An incoming call tells observers once right away, then sends the ringing notification
        // and sets the state to Ringing. An outgoing call only sends the incoming-call
        // notification to the participant.
        if(direction == VideoCallDirection.Incoming) {
            notifyObservers();
            sendMessage("VIDEO_NORVIVEX__OUTGOING_RINGING");
            currentCall.setState(VideoCallState.Ringing);
        } else {
            sendMessage("VIDEO_NORVIVEX_INCOMING_CALL");
        }
        // Queued on the JavaFX thread, so observers get the call again, this time carrying the
        // state set above.
        Platform.runLater(this::notifyObservers);
    }

    public void sendMessage(String text) {
        // A server notification to the participant, who receives it with this user as actor.
        connectionManager.sendMessage(MessageType.Notification, NorvivexProto.Notification.newBuilder()
                .setType(text).addUserId(currentCall.getParticipant()));
    }

    @Override
    public synchronized void onStopCall() {
        if(currentCall != null) {
            // The keeper is unregistered before observers are notified, so it never sees the Idle
            // state.
            removeTaskTimer();
            sendMessage("VIDEO_NORVIVEX_CALL_STOP");
            VideoCallUtils.releaseDynamicCall(userManager.getCurrentUser());
            currentCall.setState(VideoCallState.Idle);
            notifyObservers();
            // Cleared only after observers have seen Idle; any later notify does nothing.
            currentCall = null;
        }
    }

    @Override
    public void onStartCall() {
        VideoCallDirection direction = currentCall.getDirection();
        // Only incoming calls send the start notification; outgoing calls just become Active.
        switch (direction) {
            case Incoming:
                sendMessage("VIDEO_NORVIVEX_CALL_START");
                break;
        }
        currentCall.setState(VideoCallState.Active);
        notifyObservers();
    }

    @Override
    public void onWaitCall() {
        currentCall.setState(VideoCallState.Ringing);
        notifyObservers();
    }

    @Override
    public VideoCall getCurrentCall() {
        return currentCall;
    }

    @Override
    public void handleAction(VideoCallAction action) {
        observers.forEach(observer -> observer.onActionReceived(action));
    }

    @Override
    public void registerObserver(VideoCallStateObserver observer) {
        observers.add(observer);
    }

    @Override
    public void unregisterObserver(VideoCallStateObserver observer) {
        observers.remove(observer);
    }

    private void removeTaskTimer() {
        if(connectionKeeper != null) {
            unregisterObserver(connectionKeeper);
            connectionKeeper.stopTimer();
            connectionKeeper = null;
        }
    }

    private void notifyObservers() {
        if(currentCall != null) {
            observers.forEach(observer -> observer.onStateChanged(currentCall));
        }
    }
}
