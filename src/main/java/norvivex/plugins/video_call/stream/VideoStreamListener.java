/*
 * Receives decoded frames: remote frames tagged with their SSRC, and local camera frames.
 */
package norvivex.plugins.video_call.stream;

import java.awt.image.BufferedImage;

public interface VideoStreamListener {

    void onFrameReceived(long participantSsrc, BufferedImage image);

    void onLocalCameraFrameReceived(BufferedImage image);
}
