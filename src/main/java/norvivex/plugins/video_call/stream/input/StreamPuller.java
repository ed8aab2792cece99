/*
 * Receiver for a call's decoded media stream. It is started and stopped per participant, fed video
 * and audio units, and passes frames on to listeners.
 */
package norvivex.plugins.video_call.stream.input;

import norvivex.plugins.video_call.stream.VideoStreamListener;
import norvivex.plugins.video_call.stream.to.StreamTo;

public interface StreamPuller {

    void onStart(int participantId);

    void onStop();

    void onVideoReceived(StreamTo streamTo);

    void onAudioReceived(StreamTo streamTo);

    void addListener(VideoStreamListener videoStreamListener);

    void removeListener(VideoStreamListener videoStreamListener);
}
