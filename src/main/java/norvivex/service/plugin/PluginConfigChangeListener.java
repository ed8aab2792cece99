/*
 * Watches the current user for changes and asks the plugin manager to re-check user-gated plugins
 * when isChanged(11) reports true.
 */
package norvivex.service.plugin;

import norvivex.Globals;
import norvivex.model.OnUserChangeListener;
import norvivex.model.User;

public class PluginConfigChangeListener implements OnUserChangeListener {
    public void start() {
        // Assumes a current user exists; stop, by contrast, tolerates none.
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        currentUser.addOnUserChangeListener(this);
    }

    public void stop() {
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        if (currentUser != null) {
            currentUser.removeOnUserChangeListener(this);
        }
    }

    @Override
    public void onUserChanged(User user) {
        if (user.isChanged(11)) {
            Globals.SERVICE.getPluginManager().onUserConfigChanged();
        }
    }
}
