/*
 * Watches call state and received actions so that a stalled call gets ended. Each tracked state,
 * and each received ping, restarts a single one-shot timeout, and when the timeout expires it
 * calls onStopCall on the event service. Once the call is active, it also sends a ping message
 * every 2 s. stopTimer cancels both tasks and detaches the service.
 */
package norvivex.plugins.video_call;

import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.dc.common.ticker.Ticker;
import norvivex.plugins.video_call.model.VideoCall;
import norvivex.plugins.video_call.model.VideoCallAction;
import norvivex.plugins.video_call.model.VideoCallState;
import norvivex.plugins.video_call.service.EventService;

public class VideoCallConnectionKeeper implements VideoCallStateObserver {

    private static final long INIT_CALL_DELAY = 10000;
    private static final long PING_WAITING_DELAY = 10000;
    private static final long WAITING_ANSWER_DELAY = 30000;
    private static final long PING_DELAY = 2000;
    private static final Logger logger = LogManager.getLogger(VideoCallConnectionKeeper.class.getName());

    /**
     * At most one timeout is pending, because startTimer stops the previous one before replacing
     * it.
     */
    private Future timeoutTimerTask;
    private Future pingTimerTask;
    private EventService service;

    public VideoCallConnectionKeeper(EventService service) {
        this.service = service;
    }

    @Override
    public void onStateChanged(VideoCall videoCall) {
        VideoCallState state = videoCall.getState();
        switch (state) {
            case Initiated:
                startTimer(INIT_CALL_DELAY);
                break;
            case Ringing:
                startTimer(WAITING_ANSWER_DELAY);
                break;
            case Active:
                // Entering Active arms a 10 s ping timeout and restarts the 2 s ping sender,
                // stopping any earlier sender first so only one runs. For example, a peer pinging
                // every 2 s restarts the 10 s timeout long before it can expire.
                startTimer(PING_WAITING_DELAY);
                Ticker.stop(pingTimerTask);
                pingTimerTask = Ticker.start(() -> service.sendMessage("VIDEO_NORVIVEX_CALL_PING"),
                        PING_DELAY, PING_DELAY);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActionReceived(VideoCallAction action) {
        switch (action) {
            case Ping:
                // Each received ping pushes the deadline a full 10 s forward from now.
                startTimer(PING_WAITING_DELAY);
                break;
            default:
                break;
        }
    }

    private void startTimer(long delay) {
        Ticker.stop(timeoutTimerTask);

        // A one-element array lets the lambda reach its own Future, which is assigned only after
        // Ticker.start returns.
        final Future[] task = new Future[1];
        task[0] = Ticker.start(() -> {
            logger.warn("Connection is refused by timeout.");
            service.onStopCall();

            // Ticker.start repeats every delay, so the task stops itself after the first expiry
            // and the call is ended once.
            Ticker.stop(task[0]);
        }, delay, delay);
        timeoutTimerTask = task[0];
    }

    public void stopTimer() {
        Ticker.stop(timeoutTimerTask);
        Ticker.stop(pingTimerTask);
        timeoutTimerTask = null;
        pingTimerTask = null;
        // The service is dropped as well, so the keeper holds no reference to it after this call.
        service = null;
    }
}
