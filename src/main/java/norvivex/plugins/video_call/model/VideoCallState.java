/*
 * States a VideoCall can hold; the event service sets Ringing, Active and Idle.
 */
package norvivex.plugins.video_call.model;

public enum VideoCallState {
    Initiated, Active, Ringing, Idle
}
