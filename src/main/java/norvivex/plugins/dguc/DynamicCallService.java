/*
 * Manages temporary channels that carry a JSON call description under one config key. It creates
 * them by sending a channel-state message, finds them by parsing every known channel, and ends
 * them by moving their users out. start registers the service as channel observer and audio
 * listener and starts a timer. The timer moves users out of calls queued in callIdsToRemove and
 * queues timed calls whose time has run out. Voice traffic and the creator's own channel additions
 * refresh per-channel activity times that the timeout uses, and stop undoes start in reverse order
 * and clears the shared state.
 */
package norvivex.plugins.dguc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import de.vontis.vontis.NorvivexProto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.Globals;
import norvivex.audio.AudioListener;
import norvivex.dc.common.ExceptionUtils;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.service.LifecycleService;
import norvivex.service.MessageType;
import norvivex.service.NorvivexService;

public class DynamicCallService implements LifecycleService, NorvivexService.ChannelObserver, AudioListener {
    private static final String KEY_DYNAMIC_CALL_CONFIG = "dynamic_call_config";
    /**
     * Delay in milliseconds between the end of one timer run and the start of the next, as passed
     * to scheduleWithFixedDelay.
     */
    private static final int REMOVE_PERIOD = 500;

    private static final Logger logger = LogManager.getLogger(DynamicCallService.class.getName());
    private static final Gson gson = new GsonBuilder().create();

    /**
     * Call ids whose creation was requested with startPtt; an id leaves the set when its channel
     * is added for the creator or through removeCallIdToStartPtt.
     */
    private final Set<String> callIdsToStartPtt = new CopyOnWriteArraySet<>();

    /**
     * Queue of calls to end: call id mapped to the channel its users go to, or -1 for each user's
     * default channel. removeDynamicCall and timeouts fill it, the timer reads it,
     * onChannelRemoved drops single entries and stop empties it.
     */
    private final Map<String, Integer> callIdsToRemove = new ConcurrentHashMap<>();
    /**
     * Channel id mapped to the last time, in epoch milliseconds, that the channel was added for
     * its creator or carried voice; a channel with no entry is never ended by timeout.
     */
    private final Map<Integer, Long> lastActiveTimes = new ConcurrentHashMap<>();

    /**
     * A single thread, so timer runs never overlap.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private volatile boolean started;
    private Future<?> timerTask;

    public DynamicCallService() {}

    @Override
    public void init() {}

    @Override
    public void start() {
        // Drops activity from an earlier run so old timestamps cannot end a call at once.
        lastActiveTimes.clear();
        Globals.SERVICE.getChannalManager().registerChannelObserver(this);
        Globals.SERVICE.getAudioEngine().addAudioListener(this);
        // The timer starts before started is set, so its first run may return without work.
        startRemoveTimer();
        started = true;
    }

    @Override
    public void stop() {
        // Cleared first so a timer run that begins during shutdown does nothing.
        started = false;
        stopRemoveTimer();
        Globals.SERVICE.getAudioEngine().removeAudioListener(this);
        Globals.SERVICE.getChannalManager().unregisterChannelObserver(this);
        clearCallIdsToRemoves();
        lastActiveTimes.clear();
    }

    @Override
    public void reset() {}

    @Override
    public void onChannelAdded(Channel channel) {
        if (channel == null || !channel.isTemporary()) {
            return;
        }

        DynamicCall dynamicCall = parseDynamicCall(channel);
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();

        // Calls created by another user get no activity entry from this path.
        if (dynamicCall == null || currentUser == null ||
                currentUser.getId() != dynamicCall.getCreatorId()) {
            return;
        }

        // Starts the activity clock, so a timed call that never carries voice ends about timeout
        // plus one second after it appears, plus up to one timer delay.
        lastActiveTimes.put(channel.getId(), System.currentTimeMillis());

        // The pending start request for this call is dropped now that its channel exists.
        if (callIdsToStartPtt.contains(dynamicCall.getCallId())) {
            callIdsToStartPtt.remove(dynamicCall.getCallId());
        }
    }

    @Override
    public void onChannelUpdated(Channel channel) {}

    @Override
    public void onChannelRemoved(Channel channel) {
        DynamicCall dynamicCall = parseDynamicCall(channel);

        if (dynamicCall == null) {
            return;
        }

        // A removed call no longer needs its users moved, so its queue entry goes.
        removeCallIdToRemove(dynamicCall.getCallId());
    }

    @Override
    public void onVoiceSent(byte[] data, User fromUser, Channel userChannel) {
        onVoiceReceivedOrSent(userChannel);
    }

    @Override
    public void onVoiceReceived(byte[] data, User fromUser, Channel userChannel) {
        onVoiceReceivedOrSent(userChannel);
    }

    private void onVoiceReceivedOrSent(Channel userChannel) {
        // Any channel that sends or receives voice gets its time refreshed, call or not, which
        // pushes back a call's timeout.
        lastActiveTimes.put(userChannel.getId(), System.currentTimeMillis());
    }

    /**
     * Asks the server for a new call channel or, when a channel already carries the same call id,
     * joins that channel instead (unless startPtt is set); does nothing while disconnected or
     * without a current user.
     */
    public void createDynamicCall(DynamicCall dynamicCall, boolean startPtt) {
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();

        if (!canCreateDynamicCall() || currentUser == null) {
            return;
        }

        // Set before serialising so the JSON on the channel names the creator, which
        // onChannelAdded compares with the current user.
        dynamicCall.setCreatorId(currentUser.getId());

        if (getDynamicCall(dynamicCall.getCallId()) != null) {
            Channel channel = getChannel(dynamicCall);

            if (channel != null && !startPtt) {
                Globals.SERVICE.getChannalManager().joinChannelIfPossible(channel.getId());
            }

            return;
        }

        // remembered until the created channel has been added
        if (startPtt) {
            callIdsToStartPtt.add(dynamicCall.getCallId());
        }

        // The call travels as JSON under the config key; parseDynamicCall reads it back from each
        // channel.
        NorvivexProto.ChannelState.Builder channelState = NorvivexProto.ChannelState.newBuilder()
                .setTemporary(true)
                .setParent(dynamicCall.getParentChannelId())
                .setName(dynamicCall.getChannelName())
                .addConfig(NorvivexProto.KeyValue.newBuilder()
                        .setKey(KEY_DYNAMIC_CALL_CONFIG)
                        .setValue(gson.toJson(dynamicCall))
                );

        Globals.SERVICE.getConnectionManager().sendMessage(MessageType.ChannelState, channelState);
    }

    /**
     * Linear search over all channels, parsing each config; null for a blank id or no match.
     */
    public DynamicCall getDynamicCall(String callId) {
        if (StringUtils.isBlank(callId)) {
            return null;
        }

        for (DynamicCall dynamicCall : getDynamicCalls()) {
            if (dynamicCall.getCallId().equals(callId)) {
                return dynamicCall;
            }
        }

        return null;
    }

    public DynamicCall getDynamicCall(Channel channel) {
        return parseDynamicCall(channel);
    }

    /**
     * Returns the first call, in channel order, whose name equals channelName.
     */
    public DynamicCall getDynamicCallByChannelName(String channelName) {
        for (DynamicCall dynamicCall : getDynamicCalls()) {
            if (dynamicCall.getChannelName().equals(channelName)) {
                return dynamicCall;
            }
        }

        return null;
    }

    /**
     * Builds a fresh list on every call; channels without a readable call config are skipped.
     */
    private List<DynamicCall> getDynamicCalls() {
        List<DynamicCall> dynamicCalls = new ArrayList<>();

        for (Channel channel : Globals.SERVICE.getChannalManager().getChannels()) {
            DynamicCall dynamicCall = parseDynamicCall(channel);

            if (dynamicCall != null) {
                dynamicCalls.add(dynamicCall);
            }
        }

        return dynamicCalls;
    }

    /**
     * Only queues the call, and the next timer run moves its users; queuing the same id again
     * replaces its target channel.
     */
    public void removeDynamicCall(String callId, Integer channelToMoveId) {
        if (StringUtils.isBlank(callId)) {
            return;
        }

        // -1 when no channel to move to is given
        channelToMoveId = channelToMoveId != null ? channelToMoveId : -1;

        putCallIdToRemove(callId, channelToMoveId);
    }

    public void removeCallIdToStartPtt(String callId) {
        if (callId == null) {
            return;
        }

        callIdsToStartPtt.remove(callId);
    }

    /**
     * Matches by channel id, which parseDynamicCall copied from the channel the call was read
     * from.
     */
    public Channel getChannel(DynamicCall dynamicCall) {
        for (Channel channel : Globals.SERVICE.getChannalManager().getChannels()) {
            if (channel.getId() == dynamicCall.getChannelId()) {
                return channel;
            }
        }

        return null;
    }

    /**
     * Returns milliseconds left, clamped to 0..timeout with one second of grace; 0 also means
     * untimed or no recorded activity. Example: timeout 30000 and last activity 10000 ms ago give
     * 30000 - 10000 + 1000 = 21000; 40000 ms ago gives -9000, raised to 0; activity just now gives
     * 31000, capped at 30000.
     */
    public long getTimeToEnd(DynamicCall dynamicCall) {
        if (dynamicCall.getTimeout() == 0) {
            return 0;
        }

        long lastActiveTime = lastActiveTimes.getOrDefault(dynamicCall.getChannelId(), 0L);

        if (lastActiveTime == 0) {
            return 0;
        }

        return Math.min(Math.max(lastActiveTime + dynamicCall.getTimeout() -
                        System.currentTimeMillis() + 1000, 0),
                dynamicCall.getTimeout());
    }

    private boolean canCreateDynamicCall() {
        return Globals.SERVICE.isConnected();
    }

    /**
     * Cancels an earlier task without interrupting a run in progress before scheduling a new one.
     */
    private void startRemoveTimer() {
        if (timerTask != null) {
            timerTask.cancel(false);
        }

        timerTask = scheduler.scheduleWithFixedDelay(() -> {
            if (!started) {
                return;
            }

            // Exceptions are logged and swallowed, since one escaping a fixed-delay task would
            // stop all later runs.
            try {
                Map<String, Integer> callIdsToRemove = getCallIdsToRemove();
                List<DynamicCall> dynamicCalls = getDynamicCalls();

                // Moves come before timeouts, so a call queued by timeout here has its users moved
                // on the next run.
                checkCallsToRemoveByUserAction(callIdsToRemove, dynamicCalls);
                checkCallsToRemoveByTimeout(dynamicCalls);
            } catch (Exception exception) {
                logger.error(ExceptionUtils.buildStackTrace(exception));
            }
        }, 0, REMOVE_PERIOD, TimeUnit.MILLISECONDS);
    }

    /**
     * Moves the users out of each call queued for removal, to the queued channel or, for -1, to
     * their default channel. The server drops the temporary channel once it is empty, and
     * onChannelRemoved then clears the entry.
     */
    private void checkCallsToRemoveByUserAction(Map<String, Integer> callIdsToRemove,
                                                List<DynamicCall> dynamicCalls) {
        for (DynamicCall dynamicCall : dynamicCalls) {
            // Unqueued calls are skipped; a queued id with no matching channel stays in the map.
            Integer channelToMoveId = callIdsToRemove.get(dynamicCall.getCallId());
            if (channelToMoveId == null) {
                continue;
            }
            for (User user : Globals.SERVICE.getUserManager().getUsers()) {
                if (user.getChannel() != null && user.getChannel().getId() == dynamicCall.getChannelId()) {
                    // A negative target, the -1 marker, sends each user to the channel manager's
                    // default channel for that user.
                    moveUser(user, channelToMoveId >= 0 ? channelToMoveId :
                            Globals.SERVICE.getChannalManager().getDefaultChannelId(user));
                }
            }
        }
    }

    /**
     * Queues the calls timed on this client whose time has run out.
     */
    private void checkCallsToRemoveByTimeout(List<DynamicCall> dynamicCalls) {
        for (DynamicCall dynamicCall : dynamicCalls) {
            // Queues a timed call once last activity plus timeout plus one second has passed;
            // requeuing on later runs overwrites the same -1 entry.
            if (dynamicCall.getTimeout() > 0 && lastActiveTimes.containsKey(dynamicCall.getChannelId())
                    && getTimeToEnd(dynamicCall) == 0) {
                putCallIdToRemove(dynamicCall.getCallId(), -1);
            }
        }
    }

    /**
     * Asks the server to move the user into the channel.
     */
    static void moveUser(User user, int channelId) {
        NorvivexProto.UserState.Builder userState = NorvivexProto.UserState.newBuilder()
                .setUserId(user.getId())
                .setSession(user.getSession())
                .setChannelId(channelId);
        Globals.SERVICE.getConnectionManager().sendMessage(MessageType.UserState, userState);
    }

    private void stopRemoveTimer() {
        if (timerTask != null) {
            timerTask.cancel(false);
            timerTask = null;
        }
    }

    /**
     * Returns null for a null channel, a missing or blank config, malformed JSON or a null parse
     * result; otherwise the call with its channel id taken from the channel.
     */
    private DynamicCall parseDynamicCall(Channel channel) {
        if (channel == null) {
            return null;
        }

        // The blank default makes a missing key fail the blank check below.
        String callConfig = channel.getConfigOrDefault(KEY_DYNAMIC_CALL_CONFIG, "");

        if (StringUtils.isBlank(callConfig)) {
            return null;
        }

        // Malformed JSON throws from Gson; such a channel is treated as carrying no call.
        DynamicCall dynamicCall;
        try {
            dynamicCall = gson.fromJson(callConfig, DynamicCall.class);
        } catch (JsonParseException exception) {
            logger.error(ExceptionUtils.buildStackTrace(exception));
            return null;
        }

        if (dynamicCall == null) {
            return null;
        }

        // Overwrites any channel id from the JSON, so lookups by id match the channel it was read
        // from.
        dynamicCall.setChannelId(channel.getId());
        return dynamicCall;
    }

    private void putCallIdToRemove(String callId, Integer channelToMoveId) {
        callIdsToRemove.put(callId, channelToMoveId);
    }

    private Map<String, Integer> getCallIdsToRemove() {
        return callIdsToRemove;
    }

    private void removeCallIdToRemove(String callId) {
        callIdsToRemove.remove(callId);
    }

    private void clearCallIdsToRemoves() {
        callIdsToRemove.clear();
    }
}
