/*
 * A small button labelled "O" that, when fired, asks the enabled pullout plugin's manager to float
 * the user last passed to update().
 */
package norvivex.plugins.pullout;

import javafx.scene.control.Button;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.Plugin;
import norvivex.plugins.UserActionView;

public class UserActionController extends Button implements UserActionView {
    private User mUser;

    UserActionController() {
        setText("O");
    }

    @Override
    public void fire() {
        Plugin p = null;
        try {
            // A NullPointerException anywhere along the service and plugin-manager chain leaves p
            // null, so the click is ignored.
            p = Globals.SERVICE.getPluginManager().getPlugin(PulloutPlugin.class);
        } catch (NullPointerException e) {
        }

        if (p==null) return;
        PulloutManager pm = ((PulloutPlugin) p).getManager();

        if(pm==null) return;

        // update() must have been called first, because mUser is null until then.
        pm.floatUser(mUser.getId());
    }

    @Override
    public void update(User u) {
        mUser = u;
    }

    @Override
    public String getLabelText() {
        // Requires the plugin to be enabled, because mBundle is only set in enable().
        return PulloutPlugin.mBundle.getString("user_action");
    }
}
