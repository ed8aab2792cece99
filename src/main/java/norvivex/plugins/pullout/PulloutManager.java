package norvivex.plugins.pullout;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one floating window per pulled-out user.
 */
public class PulloutManager {
    private final Map<Integer, UserFloater> floaters = new HashMap<>();

    /**
     * A user already floating keeps its window.
     */
    public void floatUser(int userId) {
        if (!floaters.containsKey(userId)) {
            floaters.put(userId, new UserFloater(userId));
        }
    }

    public void closeFloat(int userId) {
        UserFloater floater = floaters.remove(userId);
        if (floater != null) {
            floater.close();
        }
    }

    public void stop() {
        floaters.values().forEach(UserFloater::close);
        floaters.clear();
    }
}
