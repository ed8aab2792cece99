/*
 * Reads the session id from a raw voice packet and returns a new session for that session and user
 * pair. It returns null when the given list already holds that pair.
 */
package norvivex.plugins.record.audio.info;

import java.util.List;

import norvivex.plugins.record.audio.session.AudioSampleUserSession;
import norvivex.service.PacketDataStream;

public class AudioSampleUserSessionBuilder
{
    public AudioSampleUserSessionBuilder()
    {
        // do nothing
    }

    public AudioSampleUserSession buildIfNotExists(byte[] rawData, int toUserId, List<AudioSampleUserSession> audioSampleUserSessions)
    {
        PacketDataStream dataStream = new PacketDataStream(rawData);
        // The first byte is skipped, and the session id is read from the value that follows it.
        dataStream.skip(1);
        // The `long` is narrowed to `int`, so any higher bits are dropped.
        int sessionId = (int) dataStream.readLong();
        // A match needs both ids to be equal, so the same session id with a different user still
        // gets a new session.
        AudioSampleUserSession existingSession = audioSampleUserSessions.stream()
                .filter((session) -> sessionId == session.getSessionId() && toUserId == session.getUserId())
                .findFirst()
                .orElse(null);
        if (existingSession != null)
        {
            return null;
        }

        AudioSampleUserSession audioSampleUserSession = new AudioSampleUserSession();
        audioSampleUserSession.setUserId(toUserId);
        audioSampleUserSession.setSessionId(sessionId);

        // The new session is not added to the list, so the caller has to add it, or repeated
        // packets would each build another session.
        return audioSampleUserSession;
    }
}
