/*
 * Lists the loading and playback states an AudioSample can be in.
 */
package norvivex.plugins.record.audio.sample;

public enum AudioSampleState {
    Initialization,
    Downloading,
    Downloaded,
    Playing,
    Paused,
    Stopped,
    NoMessageFound,
    NeedToDecryption
}
