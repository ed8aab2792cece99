package norvivex.plugins;

import norvivex.model.Channel;

/**
 * Created by each enabled plugin for a channel view (see Plugin.createGroupActionView()).
 * Implementations are Nodes: the view shows getLabel() as a context menu item and calls fire()
 * when it is clicked.
 */
public interface GroupActionView {

    /**
     * Called with the channel the view now shows.
     */
    void update(Channel channel);

    String getLabel();

    void fire();
}
