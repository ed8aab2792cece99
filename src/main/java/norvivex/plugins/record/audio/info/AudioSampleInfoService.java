/*
 * Sits in front of the info repository and keeps each info's user sessions in a separate session
 * service. `create` stores the info first to obtain its id, stamps that id on each session and
 * stores the session, and then notifies listeners. `get` fetches the matching infos and reattaches
 * their sessions by info id.
 */
package norvivex.plugins.record.audio.info;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import norvivex.dc.common.restriction.Restriction;
import norvivex.plugins.record.audio.session.AudioSampleUserSession;
import norvivex.plugins.record.audio.session.AudioSampleUserSessionService;

public class AudioSampleInfoService
{
    private final AudioSampleInfoRepository repository;
    private final AudioSampleUserSessionService audioSampleUserSessionService;

    private final List<AudioSampleInfoServiceListener> listeners = new CopyOnWriteArrayList<>();

    public AudioSampleInfoService(AudioSampleInfoRepository audioSampleInfoRepository, AudioSampleUserSessionService audioSampleUserSessionService)
    {
        this.repository = audioSampleInfoRepository;
        this.audioSampleUserSessionService = audioSampleUserSessionService;
    }

    public void create(AudioSampleInfo audioSampleInfo)
    {
        // Must run before the loop, because the repository assigns the id that every session is
        // stamped with.
        repository.create(audioSampleInfo);
        audioSampleInfo.getAudioSampleUserSessions().forEach((audioSampleUserSession) ->
        {
            audioSampleUserSession.setAudioSampleInfoId(audioSampleInfo.getId());
            audioSampleUserSessionService.create(audioSampleUserSession);
        });
        // Listeners are called only after all sessions are stored, so they see a complete info.
        // The copy-on-write list lets listeners be added or removed during notification.
        listeners.forEach((listener) -> listener.onAudioSampleInfoCreated(audioSampleInfo));
    }

    public List<AudioSampleInfo> get(Restriction<AudioSampleInfo> restriction)
    {
        List<AudioSampleInfo> audioSampleInfoList = repository.get(restriction);
        // Replaces the session list on the same info objects the repository holds, so each `get`
        // refreshes them in place.
        audioSampleInfoList.forEach((audioSampleInfo) ->
        {
            List<AudioSampleUserSession> audioSampleUserSessions = audioSampleUserSessionService.getByAudioSampleInfoId(audioSampleInfo.getId());
            audioSampleInfo.setAudioSampleUserSessions(audioSampleUserSessions);
        });
        return audioSampleInfoList;
    }

    public void addListener(AudioSampleInfoServiceListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(AudioSampleInfoServiceListener listener)
    {
        listeners.remove(listener);
    }
}
