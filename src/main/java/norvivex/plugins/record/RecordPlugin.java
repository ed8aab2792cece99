/*
 * Wires up a voice-recording plugin: the constructor builds the repositories and services once,
 * then shares them between a record service, a player service and a view controller. `enable`
 * starts the view, inits and then starts both services, subscribes to settings and then to the
 * audio engine, and sets `enabled`. `disable` undoes this in roughly reverse order, with all stops
 * before any reset. Received voice reaches the recorder through `onVoiceReceivedOrSent`, which
 * forwards it only while both `enabled` and the cached record setting are true. The remaining
 * public methods pass sample lookup and playback on to the sample and player services.
 */
package norvivex.plugins.record;

import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.Globals;
import norvivex.audio.AudioListener;
import norvivex.dc.core.NorvivexDC;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.record.audio.info.AudioSampleInfoRepository;
import norvivex.plugins.record.audio.info.AudioSampleInfoService;
import norvivex.plugins.record.audio.sample.AudioSample;
import norvivex.plugins.record.audio.sample.AudioSampleService;
import norvivex.plugins.record.audio.sample.LocalAudioSampleRepository;
import norvivex.plugins.record.audio.session.AudioSampleUserSessionRepository;
import norvivex.plugins.record.audio.session.AudioSampleUserSessionService;
import norvivex.plugins.record.settings.RecordSettings;
import norvivex.plugins.record.settings.RecordSettingsPresenter;
import norvivex.plugins.record.view.RecordPluginViewController;
import norvivex.settings.Settings;
import norvivex.settings.SettingsObserver;
import norvivex.settings.SettingsPresenter;

public class RecordPlugin extends Plugin implements SettingsObserver, AudioListener
{
    /**
     * Loaded once per class, from a bundle named after this class in the locale given by
     * `Globals`.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle(RecordPlugin.class.getName(), Globals.getLocale());

    /**
     * The same settings instance is both read for the record flag and used to register this plugin
     * as an observer.
     */
    private final RecordSettings recordSettings = NorvivexDC.SETTINGS.getSettings(RecordSettings.class);

    private final AudioSampleService audioSampleService;
    private final AudioSampleInfoService audioSampleInfoService;

    private final AudioSampleRecordService audioSampleRecordService;
    private final PlayerService playerService;

    private final RecordPluginViewController viewController;

    /**
     * Checked together with the inherited `enabled` flag before any voice data is recorded.
     */
    private boolean recordEnabled = false;

    /**
     * Falls back to the key itself when the bundle is null or the lookup throws, so a missing key
     * "title" yields the text "title" instead of an error.
     */
    public static String getResourceByName(String name)
    {
        try
        {
            return bundle != null ? bundle.getString(name) : name;
        }
        catch (Exception e)
        {
            return name;
        }
    }

    public RecordPlugin()
    {
        mWeight = 500;

        LocalAudioSampleRepository localAudioSampleRepository = new LocalAudioSampleRepository();
        AudioSampleInfoRepository audioSampleInfoRepository = new AudioSampleInfoRepository();
        AudioSampleUserSessionRepository audioSampleUserSessionRepository = new AudioSampleUserSessionRepository();
        // The session service is built first because the info service constructor needs it.
        AudioSampleUserSessionService audioSampleUserSessionService = new AudioSampleUserSessionService(audioSampleUserSessionRepository);
        this.audioSampleService = new AudioSampleService(localAudioSampleRepository);
        this.audioSampleInfoService = new AudioSampleInfoService(audioSampleInfoRepository, audioSampleUserSessionService);

        // The record and player services get the same `AudioSampleService` instance, so playback
        // works on the samples the recorder stores.
        this.audioSampleRecordService = new AudioSampleRecordService(audioSampleService, audioSampleInfoService);
        this.playerService = new PlayerService(audioSampleService);

        this.viewController = new RecordPluginViewController(audioSampleInfoService);

        // This is a cached copy of the setting. It is refreshed in enable and by onSettingsChanged,
        // which is registered only between enable and disable.
        recordEnabled = recordSettings.isRecordEnabled();
    }

    @Override
    public Node getView()
    {
        return viewController.getView();
    }

    @Override
    public Image getIcon()
    {
        return null;
    }

    @Override
    public String getName()
    {
        return getResourceByName("title");
    }

    @Override
    public ProtocolHandler getProtocolHandler()
    {
        return null;
    }

    @Override
    public SettingsPresenter getSettingsView()
    {
        // Builds a new presenter on every call, each bound to the shared settings object.
        return new RecordSettingsPresenter(recordSettings);
    }

    @Override
    public void enable()
    {
        viewController.start();

        // Both services are inited before either is started.
        audioSampleRecordService.init();
        playerService.init();

        audioSampleRecordService.start();
        playerService.start();

        // Registering before reading the flag means a change made between the two steps still
        // reaches `onSettingsChanged`; reading first could lose it.
        recordSettings.addSettingsObserver(this);
        recordEnabled = recordSettings.isRecordEnabled();

        // Packets that arrive before `enabled` is set on the next step are dropped by the guard in
        // `onVoiceReceivedOrSent`.
        Globals.SERVICE.getAudioEngine().addAudioListener(this);

        enabled = true;
    }

    @Override
    public void disable()
    {
        // Cleared first, so packets still arriving during teardown are ignored instead of reaching
        // services that are being stopped.
        enabled = false;

        Globals.SERVICE.getAudioEngine().removeAudioListener(this);

        recordSettings.removeSettingsObserver(this);

        // Both services are stopped before either is reset.
        playerService.stop();
        audioSampleRecordService.stop();

        playerService.reset();
        audioSampleRecordService.reset();

        viewController.stop();
    }

    @Override
    public List<UserActionView> createUserActionViews()
    {
        return null;
    }

    @Override
    public GroupActionView createGroupActionView()
    {
        return null;
    }

    @Override
    public void onSettingsChanged(Settings settings, int index)
    {
        // Ignores both arguments and re-reads the single record flag on any settings change.
        recordEnabled = recordSettings.isRecordEnabled();
    }

    /**
     * Outgoing voice is not forwarded; only received voice reaches the recorder.
     */
    @Override
    public void onVoiceSent(byte[] data, User user, Channel channel)
    {

    }

    @Override
    public void onVoiceReceived(byte[] data, User user, Channel channel)
    {
        // Needs a non-null user, because its id is read here.
        onVoiceReceivedOrSent(data, user.getId());
    }

    /**
     * Public, so callers holding only a user id can feed voice data through the same guard.
     */
    public void onVoiceReceivedOrSent(byte[] data, int userId)
    {
        if (!enabled || !recordEnabled)
        {
            return;
        }
        audioSampleRecordService.onVoiceReceivedOrSent(data, userId);
    }

    public void createAudioSample(AudioSample audioSample, String path)
    {
        audioSampleService.create(audioSample, path);
    }

    public AudioSample getAudioSampleByName(String name)
    {
        return audioSampleService.getByName(name);
    }

    public AudioSample getAudioSampleByPath(String name)
    {
        return audioSampleService.getByPath(name);
    }

    /**
     * Listeners are keyed by a class-name string; `removePlayerServiceListener` must be given the
     * same string to remove one.
     */
    public void addPlayerServiceListener(String className, Consumer<AudioSample> audioSampleConsumer)
    {
        playerService.addListener(className, audioSampleConsumer);
    }

    public void removePlayerServiceListener(String className)
    {
        playerService.removeListener(className);
    }

    public void playAudioSample(String audioSampleName)
    {
        playerService.play(audioSampleName);
    }

    public void pauseAudioSample(String audioSampleName)
    {
        playerService.pause(audioSampleName);
    }

    public void stopAudioSample(String audioSampleName)
    {
        playerService.stop(audioSampleName);
    }
}
