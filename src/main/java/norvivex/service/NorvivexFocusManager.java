/*
 * Registry of at most one FocusProvider per class key. setFocused focuses the registered provider,
 * if any, and returns whether one existed.
 */
package norvivex.service;

import java.util.HashMap;
import java.util.Map;

public class NorvivexFocusManager {
    private final Map<Class, FocusProvider> mProviders = new HashMap<>();

    /**
     * Passing null unregisters the class, and registering again replaces the earlier provider.
     */
    public void setProvider(Class c, FocusProvider fp) {
        if (fp != null) {
            mProviders.put(c, fp);
        } else {
            mProviders.remove(c);
        }
    }

    public boolean setFocused(Class c) {
        FocusProvider fp = mProviders.get(c);
        if (fp != null) {
            fp.setFocused();
        }
        return fp != null;
    }
}
