/*
 * Collects voice packets into in-memory recordings and persists each one once it has gone quiet.
 * Each packet joins the open recording with the same sender, target and type, or starts a new one.
 * A background task saves recordings whose last packet is older than SAVE_PERIOD ms, and stop()
 * saves whatever is left. Saving removes the holder from the shared list under the object's lock,
 * so the caller thread, the timer thread and stop() cannot persist the same recording twice.
 * Before persisting, adjacent duplicate packets are dropped and recordings under five packets are
 * discarded.
 */
package norvivex.plugins.record;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.dc.common.ExceptionUtils;
import norvivex.plugins.record.audio.info.AudioSampleInfo;
import norvivex.plugins.record.audio.info.AudioSampleInfoBuilder;
import norvivex.plugins.record.audio.info.AudioSampleInfoService;
import norvivex.plugins.record.audio.info.AudioSampleUserSessionBuilder;
import norvivex.plugins.record.audio.sample.AudioSample;
import norvivex.plugins.record.audio.sample.AudioSampleService;
import norvivex.plugins.record.audio.sample.AudioSampleState;
import norvivex.plugins.record.audio.session.AudioSampleUserSession;
import norvivex.service.LifecycleService;
import norvivex.service.PacketDataStream;

public class AudioSampleRecordService implements LifecycleService {
    /**
     * Both the quiet interval and the delay between checks, in milliseconds.
     */
    private static final int SAVE_PERIOD = 10000;
    private static final Logger logger = LogManager.getLogger(AudioSampleRecordService.class.getName());
    private static final AudioSampleInfoBuilder audioSampleInfoBuilder = new AudioSampleInfoBuilder();
    private static final AudioSampleUserSessionBuilder userSessionBuilder = new AudioSampleUserSessionBuilder();

    private final AudioSampleService audioSampleService;
    private final AudioSampleInfoService audioSampleInfoService;

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Copy-on-write, so the timer thread can iterate while incoming packets add holders.
     */
    private final List<AudioSampleRecordHolder> recordHolders = new CopyOnWriteArrayList<>();

    /**
     * Volatile because the scheduler thread reads it.
     */
    private volatile boolean started;
    private Future<?> timerTask;

    public AudioSampleRecordService(AudioSampleService audioSampleService,
                                    AudioSampleInfoService audioSampleInfoService) {
        this.audioSampleService = audioSampleService;
        this.audioSampleInfoService = audioSampleInfoService;
    }

    @Override
    public void init() {

    }

    @Override
    public void start() {
        startSaveTimer();
        started = true;
    }

    @Override
    public void stop() {
        // Cleared first, so any timer run that starts after this point returns without saving;
        // saveAll() then saves the rest itself.
        started = false;
        stopSaveTimer();
        saveAll();
        recordHolders.clear();
    }

    @Override
    public void reset() {

    }

    /**
     * Synchronized with the removal in save(). Once a holder is removed, later packets no longer
     * find it and start a new recording instead.
     */
    public synchronized void onVoiceReceivedOrSent(byte[] data, int fromUserId) {
        // When the builder returns null the packet is not recorded: no holder matches and none is
        // created.
        AudioSampleInfo audioSampleInfo = audioSampleInfoBuilder.build(fromUserId);
        AudioSampleRecordHolder recordHolder = recordHolders.stream()
                .filter(existingRecordHolder -> audioSampleInfo != null && existingRecordHolder.isDirectionAndTypeSame(audioSampleInfo))
                .findFirst()
                .orElse(null);
        if (audioSampleInfo != null && recordHolder == null) {
            // New recordings start with id 0, an empty packet list and the Initialization state.
            AudioSample audioSample = new AudioSample(0);
            audioSample.setAudio(new LinkedList<>());
            audioSample.setName(audioSampleInfo.getName());
            audioSample.setState(AudioSampleState.Initialization);
            recordHolder = new AudioSampleRecordHolder(audioSample, audioSampleInfo);
            recordHolders.add(recordHolder);
        }
        if (recordHolder != null) {
            recordHolder.getAudioSample().addAudio(data);
            // The end timestamp marks the last packet and is what the save timer compares against.
            recordHolder.getAudioSampleInfo().setEndTimestamp(System.currentTimeMillis());
            // A session is added to the info only when the builder returns one.
            AudioSampleUserSession userSession = userSessionBuilder.buildIfNotExists(data, fromUserId, recordHolder.getAudioSampleInfo().getAudioSampleUserSessions());
            if (userSession != null) {
                recordHolder.getAudioSampleInfo().getAudioSampleUserSessions().add(userSession);
            }
        }
    }

    private void startSaveTimer() {
        if (timerTask != null) {
            timerTask.cancel(false);
        }
        // Fixed delay with no initial delay: the first check runs immediately and each later one
        // starts 10 s after the previous ends. A recording can therefore wait up to about 20 s
        // past its last packet before being saved.
        timerTask = scheduler.scheduleWithFixedDelay(() -> {
            if (!started) {
                return;
            }
            List<AudioSampleRecordHolder> audioSamplesToSave = recordHolders.stream()
                    .filter(recordHolder -> recordHolder.getAudioSampleInfo().getEndTimestamp() + SAVE_PERIOD < System.currentTimeMillis())
                    .collect(Collectors.toList());
            audioSamplesToSave.forEach(this::save);
        }, 0, SAVE_PERIOD, TimeUnit.MILLISECONDS);
    }

    private void stopSaveTimer() {
        if (timerTask != null) {
            timerTask.cancel(false);
            timerTask = null;
        }
    }

    private void saveAll() {
        recordHolders.forEach(this::save);
    }

    private void save(AudioSampleRecordHolder recordHolder) {
        boolean success;
        synchronized (this) {
            // Only the caller that actually removes the holder goes on to save it. A false result
            // means another path already took it.
            success = recordHolders.remove(recordHolder);
        }
        if (!success) {
            return;
        }
        try {
            AudioSample audioSample = recordHolder.getAudioSample();
            audioSample.setAudio(filterDublicatedPackets(audioSample.getAudio()));
            audioSample.setAudioLen(audioSample.getAudio().size());
            // Each packet counts as 60 ms, so 5 packets give a 300 ms duration, stored as a Date.
            audioSample.setDuration(new Date(audioSample.getAudioLen() * 60L));
            audioSample.setState(AudioSampleState.Downloaded);
            if (audioSample.getAudioLen() < 5) {
                //ignore 300 ms voice
                return;
            }
            // The sample is created before its info. An exception from either is logged, and the
            // holder is not put back in the list.
            audioSampleService.create(audioSample);

            AudioSampleInfo audioSampleInfo = recordHolder.getAudioSampleInfo();
            audioSampleInfoService.create(audioSampleInfo);
        } catch (Exception exception) {
            logger.error(ExceptionUtils.buildStackTrace(exception));
        }
    }

    /**
     * Drops a packet when the next one has the same session and sequence ids, so only adjacent
     * duplicates are removed and the last copy of each run is kept. Each id is read by skipping
     * one byte and reading a long, which is then cast to int. For sequence ids 1, 2, 2, 3 the
     * result is the packet with 1, the second 2, and 3.
     */
    private List<byte[]> filterDublicatedPackets(List<byte[]> packets) {
        List<byte[]> filteredPackets = new ArrayList<>();
        packets.forEach(packet -> {
            PacketDataStream packetDataStream = new PacketDataStream(packet);
            packetDataStream.skip(1);
            int sessionId = (int) packetDataStream.readLong();
            int sequenceId = (int) packetDataStream.readLong();

            // The position comes from indexOf, which matches arrays by reference.
            int nextIndex = packets.indexOf(packet) + 1;
            if (nextIndex == packets.size()) {
                //last element
                filteredPackets.add(packet);
                return;
            }
            byte[] nextPacket = packets.get(nextIndex);

            PacketDataStream nextPacketDataStream = new PacketDataStream(nextPacket);
            nextPacketDataStream.skip(1);
            int nextSessionId = (int) nextPacketDataStream.readLong();
            int nextSequenceId = (int) nextPacketDataStream.readLong();

            if (sessionId != nextSessionId || sequenceId != nextSequenceId) {
                filteredPackets.add(packet);
            }
        });
        return filteredPackets;
    }
}
