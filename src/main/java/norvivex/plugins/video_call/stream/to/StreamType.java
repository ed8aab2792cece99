package norvivex.plugins.video_call.stream.to;

public enum StreamType {
    AUDIO, VIDEO
}
