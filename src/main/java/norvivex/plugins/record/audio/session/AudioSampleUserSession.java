package norvivex.plugins.record.audio.session;

/**
 * A user heard in a sample, with the voice session the user spoke in.
 */
public class AudioSampleUserSession {
    private Long audioSampleInfoId;
    private int userId;
    private int sessionId;

    public Long getAudioSampleInfoId() {
        return audioSampleInfoId;
    }

    public void setAudioSampleInfoId(Long audioSampleInfoId) {
        this.audioSampleInfoId = audioSampleInfoId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }
}
