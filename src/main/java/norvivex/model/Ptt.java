/*
 * Holds the push-to-talk granted and requested flags, marks which one changed and tells registered
 * listeners. On the JavaFX application thread each setter notifies at once; on other threads the
 * change flag stays set until notifyListeners is called.
 */
package norvivex.model;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;

public class Ptt {

    public static final int GRANTED_CHANGED = 0;
    public static final int REQUESTED_CHANGED = 1;
    private static final int CHANGED_COUNT = 2;
    /**
     * One flag per *_CHANGED code; listeners read them through isChanged inside the callback,
     * since notifyListeners clears them all afterwards.
     */
    private final boolean[] mChanged;
    private Map<Object, OnPttChangeListener> mListeners;
    private boolean mGranted;
    private boolean mRequested;

    public Ptt() {
        mChanged = new boolean[CHANGED_COUNT];
        mListeners = new ConcurrentHashMap<>();
    }

    public boolean isGranted() {
        return mGranted;
    }

    synchronized public void setGranted(boolean granted) {
        mGranted = granted;
        setChanged(GRANTED_CHANGED);
    }

    public boolean isRequested() {
        return mRequested;
    }

    synchronized public void setRequested(boolean value) {
        mRequested = value;
        setChanged(REQUESTED_CHANGED);
    }

    public void addOnPttChangeListener(OnPttChangeListener listener) {
        if (listener == null) {
            throw new NullPointerException("Cannot add null listener");
        }
        // Keyed by the listener itself, so adding the same listener twice keeps one entry.
        mListeners.put(listener, listener);
    }

    public void removeOnPttChangeListener(OnPttChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Holds this object's monitor while calling listeners, so synchronized setters on other
     * threads wait until every callback returns.
     */
    synchronized public void notifyListeners() {
        for (OnPttChangeListener listener : mListeners.values()) {
            listener.onPttChange(this);
        }
        Arrays.fill(mChanged, false); // reset changed
    }

    final public boolean isChanged(int field) {
        // Codes outside 0..1 return false instead of throwing.
        if (field < 0 || field >= CHANGED_COUNT) {
            return false;
        }
        return mChanged[field];
    }

    private void setChanged(int field) {
        mChanged[field] = true;
        if (Platform.isFxApplicationThread()) notifyListeners();
    }

    public interface OnPttChangeListener {

        void onPttChange(Ptt ptt);
    }
}
