/*
 * Holds the client-side state of one channel and reports field changes to registered listeners by
 * passing the channel and one of the *_CHANGED codes. Most setters store the value and then call
 * notifyListeners on the calling thread, so listeners run before the setter returns. Configuration
 * lives in a local map. The Private methods edit that map directly and notify, while putConfig and
 * removeConfig only send a ChannelState request through the global connection manager and leave
 * the map as it is. Equality and hashing rest on the numeric id alone.
 */
package norvivex.model;

import de.vontis.vontis.NorvivexProto;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import norvivex.Globals;
import norvivex.service.MessageType;

public class Channel implements ChannelOrUser {

    /**
     * Field codes passed as the second argument to onChannelChanged, so one listener can tell
     * which property moved.
     */
    public static final int NAME_CHANGED = 0;
    public static final int USER_COUNT_CHANGED = 1;
    public static final int MUTED_CHANGED = 2;
    public static final int CURRENT_CHANGED = 3;
    public static final int ACTIONS_CHANGED = 4;
    public static final int LISTENING_CHANGED = 5;
    public static final int TEMPORARY_CHANGED = 6;
    public static final int CONFIG_CHANGED = 7;

    private final Map<String, String> mConfig = new HashMap<>();
    /**
     * Keyed by the listener itself, so adding the same listener twice keeps one entry; the
     * concurrent map lets listeners be added or removed while notifyListeners iterates.
     */
    private final Map<Object, ChannelChangeListener> mListeners = new ConcurrentHashMap<>();
    private int id;
    private int parrentId;
    private String name;
    private int userCount;
    private boolean muted = false;
    private boolean current;
    private boolean listening;
    private boolean temporary;
    private boolean mRemoved = false;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParentId() {
        return parrentId;
    }

    public void setParentId(int id) {
        parrentId = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public synchronized void setName(String name) {
        this.name = name;
        notifyListeners(NAME_CHANGED);
    }

    public int getUserCount() {
        return userCount;
    }

    public synchronized void setUserCount(int userCount) {
        this.userCount = userCount;
        notifyListeners(USER_COUNT_CHANGED);
    }

    public boolean isMuted() {
        return muted;
    }

    public synchronized void setMuted(boolean muted) {
        this.muted = muted;
        notifyListeners(MUTED_CHANGED);
    }

    public boolean isCurrent() {
        return current;
    }

    public synchronized void setCurrent(boolean current) {
        this.current = current;
        notifyListeners(CURRENT_CHANGED);
    }

    public boolean isListening() {
        return listening;
    }

    public void setListening(boolean listening) {
        this.listening = listening;
        notifyListeners(LISTENING_CHANGED);
    }

    public boolean isTemporary() {
        return temporary;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
        notifyListeners(TEMPORARY_CHANGED);
    }

    public boolean isRemoved() {
        return mRemoved;
    }

    /**
     * Only flips the flag; unlike the named-field setters it raises no listener callback.
     */
    public void setRemoved(boolean removed) {
        mRemoved = removed;
    }

    public void addChannelChangeListener(ChannelChangeListener listener) {
        mListeners.put(listener, listener);
    }

    public void removeChannelChangeListener(ChannelChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Calls each listener synchronously while holding this channel's monitor, so a listener that
     * blocks holds up every synchronized setter on the same channel.
     */
    public synchronized void notifyListeners(int field) {
        for (ChannelChangeListener listener : mListeners.values()) {
            listener.onChannelChanged(this, field);
        }
    }

    @Override
    public final boolean equals(Object o) {
        // Name, counts and flags play no part: two Channel objects with the same id are equal.
        if (!(o instanceof Channel)) {
            return false;
        }
        return id == ((Channel) o).id;
    }

    @Override
    public int hashCode() {
        // Gives 123 + id, e.g. id 7 hashes to 130, so equal ids always give equal hashes.
        int hash = 3;
        hash = 41 * hash + id;
        return hash;
    }

    @Override
    public final String toString() {
        // Returns the raw name, which is null until setName is called.
        return name;
    }

    public String getConfig(String key) {
        return mConfig.get(key);
    }

    public String getConfigOrDefault(String key, String value) {
        return mConfig.getOrDefault(key, value);
    }

    /**
     * Changes only the local copy and raises CONFIG_CHANGED; nothing is sent to the server.
     */
    public void putConfigPrivate(String key, String value) {
        mConfig.put(key, value);
        notifyListeners(CONFIG_CHANGED);
    }

    /**
     * Sends a ChannelState carrying this id and one key/value pair; the local map is not touched
     * by this call.
     */
    public void putConfig(String key, String value) {
        NorvivexProto.ChannelState.Builder us = NorvivexProto.ChannelState
                .newBuilder()
                .setChannelId(id)
                .addConfig(NorvivexProto.KeyValue.newBuilder().setKey(key).setValue(value));
        Globals.SERVICE.getConnectionManager().sendMessage(MessageType.ChannelState, us);
    }

    public void removeConfigPrivate(String key) {
        mConfig.remove(key);
        notifyListeners(CONFIG_CHANGED);
    }

    /**
     * Sends a ChannelState whose KeyValue has the key set and no value; like putConfig it leaves
     * the local map unchanged.
     */
    public void removeConfig(String key) {
        NorvivexProto.ChannelState.Builder us = NorvivexProto.ChannelState
                .newBuilder()
                .setChannelId(id)
                .addConfig(NorvivexProto.KeyValue.newBuilder().setKey(key));
        Globals.SERVICE.getConnectionManager().sendMessage(MessageType.ChannelState, us);
    }

    /**
     * Returns the HashMap's live key view, so later config edits show through it.
     */
    public Set<String> keySet() {
        return mConfig.keySet();
    }
}
