package norvivex.dc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.WeakHashMap;

import norvivex.Globals;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;

public class GroupItemFactory {

    /**
     * Used as a weak set: items no longer referenced elsewhere drop out and stop receiving plugin
     * changes.
     */
    private static final WeakHashMap<GroupItemComponent, Object> sObjects = new WeakHashMap<>();
    private static final List<Plugin> sPlugins = new ArrayList<>();

    public static void initFactory() {
        sPlugins.clear();
        sObjects.clear();
    }

    public static GroupItemComponent newGrouptem() {
        List<GroupActionView> actions = new ArrayList<>();
        GroupActionView av = null;
        for (Plugin p : sPlugins) {
            av = p.createGroupActionView();
            if (av != null)
                actions.add(av);
        }
        GroupItemComponent ui = new GroupItemComponent(Globals.SERVICE.getChannalManager(), actions);
        sObjects.put(ui, null);
        return ui;
    }

    public static void enablePlugin(Plugin p) {
        // binarySearch requires sPlugins to stay sorted by the plugins' natural order. Inserting
        // at the found position keeps it sorted, and the same index places the view in every item.
        int pos = Collections.binarySearch(sPlugins, p);
        if (pos < 0) pos = -pos - 1; // position to add the new plugin
        sPlugins.add(pos, p);
        for (GroupItemComponent ui : sObjects.keySet())
            ui.addActionView(p.createGroupActionView(), pos);
    }

    public static void dissablePlugin(Plugin p) {
        // The plugin's list index is also the index of its view in each item's action bar.
        int pos = sPlugins.indexOf(p);
        if (pos != -1) {
            sPlugins.remove(pos);
            for (GroupItemComponent ui : sObjects.keySet())
                ui.removeActionView(pos);
        }
    }
}
