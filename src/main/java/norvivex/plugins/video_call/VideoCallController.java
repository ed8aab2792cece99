/*
 * Connects the call screen to the event and stream services. User commands (init, start, end) go
 * out to the event service, while state changes, received actions and decoded frames come back as
 * callbacks. Each callback hands its work to the JavaFX thread with Platform.runLater before
 * touching the screen or the participant. The participant is resolved when the call becomes
 * Initiated and cleared at Idle, so startCall and action notifications depend on an Initiated
 * state having arrived first.
 */
package norvivex.plugins.video_call;

import java.awt.image.BufferedImage;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.notifications.NotificationPriority;
import norvivex.plugins.video_call.model.VideoCall;
import norvivex.plugins.video_call.model.VideoCallAction;
import norvivex.plugins.video_call.model.VideoCallDirection;
import norvivex.plugins.video_call.model.VideoCallState;
import norvivex.plugins.video_call.service.EventService;
import norvivex.plugins.video_call.service.StreamService;
import norvivex.plugins.video_call.stream.VideoStreamListener;
import norvivex.plugins.video_call.view.VideoCallScreen;

public class VideoCallController implements VideoCallStateObserver, VideoStreamListener {

    private VideoCallScreen videoCallScreen;
    private StreamService streamService;
    private EventService eventService;
    private User participant;

    public StreamService getStreamService() {
        return streamService;
    }

    /**
     * The constructor is private, so this factory is the way to build a controller. The stop
     * button's handler needs the finished controller, so the button is wired after construction.
     */
    public static VideoCallController build(StreamService streamService, EventService eventService) {
        VideoCallScreen videoCallScreen = new VideoCallScreen();
        videoCallScreen.setMaxSize(400, 400);

        VideoCallController videoCallController = new VideoCallController(videoCallScreen, streamService, eventService);
        // The screen's button bar, below the video tiles, stops the call.
        Button stop = new Button(VideoCallPlugin.getResourceByName("stop"));
        stop.setOnAction(event -> videoCallController.endCall());
        videoCallScreen.getChildren().add(new HBox(stop));
        return videoCallController;
    }

    private VideoCallController(VideoCallScreen videoCallScreen, StreamService streamService, EventService eventService) {
        this.videoCallScreen = videoCallScreen;
        this.streamService = streamService;
        this.eventService = eventService;
    }

    public void initCall(User user) {
        // Sends an outgoing-call request for the user's id. The participant field is set later,
        // when the resulting Initiated state arrives.
        eventService.onInitCall(user.getId(), VideoCallDirection.Outgoing);
    }

    public void endCall() {
        eventService.onStopCall();
    }

    public void startCall() {
        eventService.onStartCall();
        // Streams to the participant resolved at the Initiated state, so this needs a call that
        // has already reached that state.
        streamService.startStreaming(participant.getId());
    }

    @Override
    public void onStateChanged(VideoCall videoCall) {
        Platform.runLater(() -> {
            VideoCallState state = videoCall.getState();
            boolean inLoop = false;
            switch (state) {
                case Initiated:
                    // The call's participant id is resolved to a user here, once per call. Later
                    // steps read this field.
                    participant = Globals.SERVICE.getUserManager().getUser(videoCall.getParticipant());
                    break;

                case Idle:
                    // Idle stops streaming and resets the screen before forgetting the
                    // participant.
                    streamService.stopStreaming();
                    videoCallScreen.onCallStopped();
                    participant = null;
                    break;

                case Active:
                    // Active starts streaming to the participant resolved at Initiated, then tells
                    // the screen that the call started.
                    streamService.startStreaming(participant.getId());
                    videoCallScreen.onCallStarted();
                    break;
            }
        });
    }

    @Override
    public void onActionReceived(VideoCallAction action) {
        Platform.runLater(() -> {
            // A ping only keeps the call alive: it shows nothing.
            if (action == VideoCallAction.Ping) {
                return;
            }
            // The resource key is the action name in lower case, so Microphone_on looks up
            // "microphone_on". The text is a format string filled with the participant's name.
            String text = VideoCallPlugin.getResourceByName(action.name().toLowerCase());

            Globals.SERVICE.getNotificationManager().sendNotification(NotificationPriority.NORMAL,
                    5,
                    String.format(text, participant.getName()));
        });
    }

    @Override
    public void onFrameReceived(long ssrc, BufferedImage image) {
        // Each frame is handed to the screen together with its ssrc, on the JavaFX thread.
        Platform.runLater(() -> videoCallScreen.pushVideoStream(ssrc, image));
    }

    @Override
    public void onLocalCameraFrameReceived(BufferedImage image) {
    }

    public Pane getVideoCallScreen() {
        return videoCallScreen;
    }
}
