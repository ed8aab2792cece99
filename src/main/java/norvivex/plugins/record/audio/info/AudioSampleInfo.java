package norvivex.plugins.record.audio.info;

import java.util.List;

import norvivex.plugins.record.audio.session.AudioSampleUserSession;

/**
 * Describes one recorded sample: its file name, who and where it was heard, and when.
 */
public class AudioSampleInfo
{
    private Long id;
    private String name;
    private Integer fromUserId;
    private Integer toUserId;
    private Integer toChannelId;
    private AudioSampleType type;
    private long startTimestamp;
    private long endTimestamp;
    private List<AudioSampleUserSession> audioSampleUserSessions;

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Integer getFromUserId()
    {
        return fromUserId;
    }

    public void setFromUserId(Integer fromUserId)
    {
        this.fromUserId = fromUserId;
    }

    public Integer getToUserId()
    {
        return toUserId;
    }

    public void setToUserId(Integer toUserId)
    {
        this.toUserId = toUserId;
    }

    public Integer getToChannelId()
    {
        return toChannelId;
    }

    public void setToChannelId(Integer toChannelId)
    {
        this.toChannelId = toChannelId;
    }

    public AudioSampleType getType()
    {
        return type;
    }

    public void setType(AudioSampleType type)
    {
        this.type = type;
    }

    public long getStartTimestamp()
    {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp)
    {
        this.startTimestamp = startTimestamp;
    }

    public long getEndTimestamp()
    {
        return endTimestamp;
    }

    public void setEndTimestamp(long endTimestamp)
    {
        this.endTimestamp = endTimestamp;
    }

    public List<AudioSampleUserSession> getAudioSampleUserSessions()
    {
        return audioSampleUserSessions;
    }

    public void setAudioSampleUserSessions(List<AudioSampleUserSession> audioSampleUserSessions)
    {
        this.audioSampleUserSessions = audioSampleUserSessions;
    }
}
