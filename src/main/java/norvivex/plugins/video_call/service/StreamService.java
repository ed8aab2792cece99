/*
 * Contract for the media side of a call: start and stop streaming for a participant, and accept
 * raw video and audio packets.
 */
package norvivex.plugins.video_call.service;

import norvivex.service.ProtocolContext;

public interface StreamService {

    void startStreaming(int participantId);

    void stopStreaming();

    void disableCamera(boolean disabled);

    void disableMicrophone(boolean disabled);

    void handleVideo(byte[] buffer, int length, ProtocolContext context);

    void handleAudio(byte[] buffer, int length, ProtocolContext context);
}
