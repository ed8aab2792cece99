/*
 * Playback handle that the engines start and later stop, waiting for it to end.
 */
package norvivex.audio;

public interface ICompositePlaySampleThread {
    void start();
    void stopPlaying() throws InterruptedException;
}
