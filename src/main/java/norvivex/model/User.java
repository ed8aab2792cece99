/*
 * Holds the client-side state of one user: identity, channel membership, presence, naming,
 * permissions, plugin actions and a key/value configuration. Many setters mark a bit in a
 * changed-field array through setChanged; on the JavaFX application thread this notifies listeners
 * at once and clears every bit, elsewhere the bits accumulate until notifyListeners is called.
 * Several permissions are derived on demand from configuration strings, and the emergency contact
 * getters fall back to server-wide settings. putConfig and removeConfig only send UserState
 * requests through the global connection manager, while the Private variants change the local map.
 */
package norvivex.model;

import de.vontis.vontis.NorvivexProto;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

import norvivex.Globals;
import norvivex.plugins.Plugin;
import norvivex.plugins.UserAction;
import norvivex.service.MessageType;
import norvivex.validation.BooleanValidator;
import norvivex.validation.NumberValidator;

public class User implements ChannelOrUser {

    public static final int ONLINE_CHANGED = 0;
    public static final int CHANNEL_CHANGED = 1;
    public static final int NAME_CHANGED = 2;
    public static final int MUTED_CHANGED = 3;
    public static final int FAVORITE_CHANGED = 4;
    public static final int LAST_ONLINE_CHANGED = 5;
    public static final int SHARE_LOCATION_CHANGED = 6;
    public static final int ALLOW_OFS_CHANGED = 7;
    public static final int ACTIONS_CHANGED = 8;
    public static final int ALLOW_AMBIENCE_LISTENING = 9;
    public static final int CHANGED_REMOTE_LISTENING = 10;
    public static final int CONFIG_CHANGED = 11;
    private static final int CHANGED_COUNT = 12;
    /**
     * Static, so one value is shared by every User instance rather than tied to any one user.
     */
    private static Channel sCurrentChanel;

    public static Channel getCurrentChanel() {
        return sCurrentChanel;
    }

    public static void setCurrentChanel(Channel currentChanel) {
        sCurrentChanel = currentChanel;
    }
    /**
     * Indexed by the *_CHANGED codes, which run from 0 to CHANGED_COUNT - 1.
     */
    private final boolean[] mChanged;
    private Map<Object, OnUserChangeListener> mListeners;
    private int mId;
    /**
     * Volatile, like mMuted, so reads from other threads see the latest write without taking the
     * lock.
     */
    private volatile int mSession;
    private boolean mOnline;
    private boolean mCurrent;
    private Channel mChannel;
    private String mName;
    private String mNameAlias;
    private boolean mTalking;
    private volatile boolean mMuted;
    private boolean mFavorite;
    private Date mLastOnline;
    private boolean mShareLocation;
    private GeoPoint mGeoPoint;
    private boolean mAllowMap;
    private boolean mAllowOfs;
    private boolean mAllowIndividualCall;
    private boolean mInCall;
    private int mMaxListLen;
    private boolean mPiriority;

    public boolean isPiriority() {
        return mPiriority;
    }

    public void setPiriority(boolean piriority) {
        mPiriority = piriority;
    }
    private boolean mUseAlias;
    private final Map<String, String> mConfig = new HashMap<>();

    /**
     * One action per plugin: adding a second action for the same plugin replaces the first.
     */
    private final Map<Plugin, UserAction> mActions = new ConcurrentHashMap<>();

    public User() {
        mChanged = new boolean[CHANGED_COUNT];
        mListeners = new ConcurrentHashMap<>();
        Arrays.fill(mChanged, false);
    }

    /**
     * Detaches the user without raising CHANNEL_CHANGED; the old channel's count drops only for a
     * visible user, and that decrement notifies the channel's own listeners.
     */
    public void clearUser() {
        if (null != mChannel && isVisible()) {
            mChannel.setUserCount(mChannel.getUserCount() - 1);
        }
        mChannel = null;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getSession() {
        return mSession;
    }

    public void setSession(int session) {
        mSession = session;
    }

    public boolean isOnline() {
        return mOnline;
    }

    public void setOnline(boolean online) {
        mOnline = online;
        setChanged(ONLINE_CHANGED);
    }

    public boolean isCurrent() {
        return mCurrent;
    }

    public void setCurrent(boolean current) {
        mCurrent = current;
    }

    public Channel getChannel() {
        return mChannel;
    }

    /**
     * Moves the count from the old channel to the new one, each step only for visible users, so
     * service users never enter channel counts; each setUserCount call notifies that channel's
     * listeners before this user's CHANNEL_CHANGED is flagged.
     */
    synchronized public void setChannel(Channel channel) {
        if (null != mChannel && isVisible()) {
            mChannel.setUserCount(mChannel.getUserCount() - 1);
        }
        if (null == channel) {
            throw new NullPointerException("Can not enter null channel");
        }
        mChannel = channel;
        if (isVisible()) {
            mChannel.setUserCount(mChannel.getUserCount() + 1);
        }
        setChanged(CHANNEL_CHANGED);
    }

    /**
     * With aliases on, a null or empty alias falls back to the real name, e.g. name "Base" with
     * alias "" returns "Base"; with aliases off the alias is ignored.
     */
    public String getName() {
        if (mUseAlias) {
            return getAlias();
        }
        return mName;
    }

    private String getAlias() {
        if (mNameAlias == null || mNameAlias.equals("")) {
            return mName;
        }
        return mNameAlias;
    }

    synchronized public void setName(String name) {
        this.mName = name;
        setChanged(NAME_CHANGED);
    }

    public String getNameAlias() {
        return mNameAlias;
    }

    /**
     * Shares NAME_CHANGED with setName, since either can change what getName returns.
     */
    synchronized public void setNameAlias(String nameAlias) {
        this.mNameAlias = nameAlias;
        setChanged(NAME_CHANGED);
    }

    public boolean isMuted() {
        return mMuted;
    }

    synchronized public void setMuted(boolean muted) {
        this.mMuted = muted;
        setChanged(MUTED_CHANGED);
    }

    public boolean isFavorite() {
        return mFavorite;
    }

    synchronized public void setFavorite(boolean favorite) {
        this.mFavorite = favorite;
        setChanged(FAVORITE_CHANGED);
    }

    public Date getLastOnline() {
        return mLastOnline;
    }

    synchronized public void setLastOnline(Date lastOnline) {
        this.mLastOnline = lastOnline;
        setChanged(LAST_ONLINE_CHANGED);
    }

    public boolean isShareLocation() {
        // All three must hold: permitted, online and a known position; going offline stops sharing
        // without clearing mGeoPoint.
        return isAllowShareLocation() && mOnline && mGeoPoint != null;
    }

    public boolean isAllowShareLocation() {
        // Only the exact string "1" counts as set; a missing key defaults to "0".
        boolean allowShareLocationConfig = getConfigOrDefault("allow_sl", "0").equals("1");
        boolean forbiddenCommonShareLocationConfig = getConfigOrDefault("forbidden_to_send_gps", "0").equals("1");

        // The forbidding key overrides both grants, e.g. allow_sl "1" with forbidden_to_send_gps
        // "1" gives false.
        return (allowShareLocationConfig || mShareLocation)
                && !forbiddenCommonShareLocationConfig;
    }

    public boolean isAllowRemoteControl() {
        // Any value other than "1", including a missing key, allows remote control.
        return !getConfigOrDefault("forbidden_remote_control", "0").equals("1");
    }

    synchronized public void setShareLocation(boolean shareLocation) {
        this.mShareLocation = shareLocation;
        setChanged(SHARE_LOCATION_CHANGED);
    }

    public GeoPoint getGeoPoint() {
        return mGeoPoint;
    }

    /**
     * Sets no change flag, so no listener is notified by this call.
     */
    public void setGeoPoint(GeoPoint geoPoint) {
        this.mGeoPoint = geoPoint;
    }

    public boolean isAllowMap() {
        return mAllowMap;
    }

    /**
     * Like setAllowIndividualCall, setInCall and setMaxListLen, this stores the value without
     * flagging a change.
     */
    synchronized public void setAllowMap(boolean allowMap) {
        this.mAllowMap = allowMap;
    }

    public boolean isAllowOfs() {
        return mAllowOfs;
    }

    synchronized public void setAllowOfs(boolean allowOfs) {
        this.mAllowOfs = allowOfs;
        setChanged(ALLOW_OFS_CHANGED);
    }

    public boolean isAllowIndividualCall() {
        return mAllowIndividualCall;
    }

    synchronized public void setAllowIndividualCall(boolean allowIndividualCall) {
        this.mAllowIndividualCall = allowIndividualCall;
    }

    public boolean isInCall() {
        return mInCall;
    }

    synchronized public void setInCall(boolean InCall) {
        mInCall = InCall;
    }

    public void setMaxListLen(int maxListLen) {
        this.mMaxListLen = maxListLen;
    }

    /**
     * Returns null when the plugin has no action for this user.
     */
    public UserAction getAction(Plugin plugin) {
        return mActions.get(plugin);
    }

    public void addAction(UserAction action) {
        mActions.put(action.getPlugin(), action);
        setChanged(ACTIONS_CHANGED);
    }

    public void removeAction(UserAction action) {
        mActions.remove(action.getPlugin());
        setChanged(ACTIONS_CHANGED);
    }

    /**
     * The argument is not stored; this only flags ACTIONS_CHANGED so listeners run and can fetch
     * the current action through getAction.
     */
    public void updateAction(UserAction action) {
        setChanged(ACTIONS_CHANGED);
    }

    public void addOnUserChangeListener(OnUserChangeListener listener) {
        if (listener == null) {
            throw new NullPointerException("Cannot add null listener");
        }
        // Keyed by the listener itself; the concurrent map lets listeners be added or removed
        // while notifyListeners iterates.
        mListeners.put(listener, listener);
    }

    public void removeOnUserChangeListener(OnUserChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Holds this user's monitor while calling each listener, then clears every flag, so listeners
     * must check isChanged during the callback.
     */
    synchronized public void notifyListeners() {
        for (OnUserChangeListener listener : mListeners.values()) {
            listener.onUserChanged(this);
        }
        Arrays.fill(mChanged, false); // reset changed
    }

    final public boolean isChanged(int field) {
        if (field < 0 || field >= CHANGED_COUNT) {
            return false;
        }
        return mChanged[field];
    }

    /**
     * Public, so other code can raise a flag directly; an index outside 0..11 throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setChanged(int field) {
        mChanged[field] = true;
        if (Platform.isFxApplicationThread()) notifyListeners();
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        User user = (User) o;

        // Identity rests on the id alone; hashCode returns the id itself, so equal users hash
        // alike.
        return mId == user.mId;

    }

    public int hashCode() {
        return mId;
    }

    @Override
    public final String toString() {
        return "User [id=" + mId + ", name=" + mName + "]";
    }

    public String getConfig(String key) {
        return mConfig.get(key);
    }

    public String getConfigOrDefault(String key, String value) {
        return mConfig.getOrDefault(key, value);
    }

    public void putConfigPrivate(String key, String value) {
        // Copies typed values into fields before storing the raw string; on the FX thread a field
        // setter such as setNameAlias may notify listeners once and CONFIG_CHANGED a second time.
        checkOtherFields(key, value);
        mConfig.put(key, value);
        setChanged(CONFIG_CHANGED);
    }

    /**
     * Sends a UserState with this user's id and one key/value pair; the local map is left
     * unchanged.
     */
    public void putConfig(String key, String value) {
        NorvivexProto.UserState.Builder us = NorvivexProto.UserState
                .newBuilder()
                .setUserId(mId)
                .addConfig(NorvivexProto.KeyValue.newBuilder().setKey(key).setValue(value));
        Globals.SERVICE.getConnectionManager().sendMessage(MessageType.UserState, us);
    }

    /**
     * Maps known keys to typed fields: name_alias is taken as is, boolean and number keys only
     * when their validator accepts the value, and a rejected value leaves the field unchanged.
     * Keys such as priority, vbr or bitrate match a branch that sets nothing; the raw string is
     * still stored by putConfigPrivate.
     */
    public void checkOtherFields(String key, String value) {
        BooleanValidator valBoolen = new BooleanValidator();
        NumberValidator valInt = new NumberValidator();

        if ("priority".equals(key) && valInt.isValid(value)) {

        } else if ("name_alias".equals(key)) {
            setNameAlias(value);
        } else if ("allow_map".equals(key) && valBoolen.isValid(value)) {
            setAllowMap(valBoolen.getBoolean(value));
        } else if ("allow_cad".equals(key) && valBoolen.isValid(value)) {
            // allow_cad drives setAllowOfs, so it raises ALLOW_OFS_CHANGED.
            setAllowOfs(valBoolen.getBoolean(value));
        } else if (key.equals("allow_individual_call") && valBoolen.isValid(value)) {
            setAllowIndividualCall(valBoolen.getBoolean(value));
        } else if (key.equals("ambiance_listening") && valBoolen.isValid(value)) {

        } else if (key.equals("max_list_len") && valInt.isValid(value)) {
            setMaxListLen(valInt.getInt(value, 100));
        } else if (key.equals("vbr") && valBoolen.isValid(value)) {

        } else if (key.equals("fec") && valBoolen.isValid(value)) {

        } else if (key.equals("bitrate") && valInt.isValid(value)) {

        } else if (key.equals("paket_loss_perc") && valInt.isValid(value)) {

        } else if (key.equals("complexity") && valInt.isValid(value)) {

        } else if (key.equals("paket_loss_perc")) {

        } else if (key.equals("complexity")) {

        }
    }

    public void removeConfigPrivate(String key) {
        mConfig.remove(key);
        setChanged(CONFIG_CHANGED);
    }

    public void removeConfig(String key) {
        // The KeyValue carries only the key, with no value; the local map is left for
        // removeConfigPrivate.
        NorvivexProto.UserState.Builder us = NorvivexProto.UserState
                .newBuilder()
                .setUserId(mId)
                .addConfig(NorvivexProto.KeyValue.newBuilder().setKey(key));
        Globals.SERVICE.getConnectionManager().sendMessage(MessageType.UserState, us);
    }

    public Set<String> keySet() {
        // Live view of the HashMap's keys, so later config edits show through.
        return mConfig.keySet();
    }

    public boolean isUseAlias() {
        return mUseAlias;
    }

    public void setUseAlias(boolean useAlias) {
        // Raises no change flag even though getName's result can change.
        this.mUseAlias = useAlias;
    }

    public boolean isVisible() {
        // Visible unless service_user holds something other than "0"; setChannel and clearUser
        // count only visible users.
        return getConfigOrDefault("service_user", "0").equals("0");
    }

    public String getEmergencyCallPhoneNumber() {
        String phoneNumber = getConfig("emergency_phone");
        // StringUtils.isBlank treats null, empty and whitespace-only as blank, so such a user
        // value falls back to the server-wide setting, and then to an empty string.
        return StringUtils.isBlank(phoneNumber)
                ? Globals.SERVICE.getServerManager().getConfigOrDefault("emergency_phone", "")
                : phoneNumber;
    }

    public void setEmergencyCallPhoneNumber(String phoneNumber) {
        // Only sends the value through putConfig; getEmergencyCallPhoneNumber keeps reading the
        // local map, which this call does not change.
        putConfig("emergency_phone", phoneNumber);
    }

    public String getEmergencySmsPhoneNumber() {
        String phoneNumber = getConfig("emergency_sms_phone");
        // Same user-then-server fallback as the call number.
        return StringUtils.isBlank(phoneNumber)
                ? Globals.SERVICE.getServerManager().getConfigOrDefault("emergency_sms_phone", "")
                : phoneNumber;
    }

    public void setEmergencySmsPhoneNumber(String phoneNumber) {
        putConfig("emergency_sms_phone", phoneNumber);
    }

    public String getEmergencyEmail() {
        String email = getConfig("emergency_email");
        // Same user-then-server fallback as the phone numbers.
        return StringUtils.isBlank(email)
                ? Globals.SERVICE.getServerManager().getConfigOrDefault("emergency_email", "")
                : email;
    }

    public void setEmergencyEmail(String email) {
        putConfig("emergency_email", email);
    }

    public String getEmergencyWarningTimer() {
        // Has no server fallback; a missing key gives an empty string.
        return getConfigOrDefault("emergency_warning_time", "");
    }

    public void setEmergencyWarningTimer(String emergencyWarningTimer) {
        putConfig("emergency_warning_time", emergencyWarningTimer);
    }
}
