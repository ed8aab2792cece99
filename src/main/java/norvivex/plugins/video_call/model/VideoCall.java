/*
 * Mutable holder for one call: its direction, state and the participant's integer id. It has no
 * logic of its own; the event service sets the fields and passes this same instance to observers
 * on each state change.
 */
package norvivex.plugins.video_call.model;

public class VideoCall {

    private VideoCallDirection direction;
    private VideoCallState state;
    /**
     * Participant id, which is also the addressee of every notification the event service sends
     * for this call.
     */
    private int participant;

    public VideoCall() {
    }

    public int getParticipant() {
        return participant;
    }

    public void setParticipant(int participant) {
        this.participant = participant;
    }

    public VideoCallState getState() {
        return state;
    }

    public void setState(VideoCallState state) {
        this.state = state;
    }

    public VideoCallDirection getDirection() {
        return direction;
    }

    public void setDirection(VideoCallDirection direction) {
        this.direction = direction;
    }

    @Override
    public String toString() {
        return "VideoCall{" +
                "direction=" + direction +
                ", state=" + state +
                ", participant=" + participant +
                '}';
    }
}
