/*
 * Actions that observers receive through the event service's handleAction.
 */
package norvivex.plugins.video_call.model;

public enum VideoCallAction {

    Ping, Camera_on, Camera_off, Microphone_on, Microphone_off
}
