package norvivex.plugins.record.audio.info;

public interface AudioSampleInfoServiceListener
{
    void onAudioSampleInfoCreated(AudioSampleInfo audioSampleInfo);
}
