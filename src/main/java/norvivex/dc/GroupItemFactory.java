package norvivex.dc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import norvivex.Globals;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;

public class GroupItemFactory {

    /**
     * Weak keys: items no longer referenced elsewhere drop out and stop receiving plugin
     * changes. Each value lists the plugins whose views the item shows, in action bar order.
     */
    private static final WeakHashMap<GroupItemComponent, List<Plugin>> sObjects = new WeakHashMap<>();
    private static final List<Plugin> sPlugins = new ArrayList<>();

    public static void initFactory() {
        sPlugins.clear();
        sObjects.clear();
    }

    public static GroupItemComponent newGrouptem() {
        List<GroupActionView> actions = new ArrayList<>();
        List<Plugin> shown = new ArrayList<>();
        GroupActionView av = null;
        for (Plugin p : sPlugins) {
            av = p.createGroupActionView();
            if (av != null) {
                actions.add(av);
                shown.add(p);
            }
        }
        GroupItemComponent ui = new GroupItemComponent(Globals.SERVICE.getChannalManager(), actions);
        sObjects.put(ui, shown);
        return ui;
    }

    public static void enablePlugin(Plugin p) {
        // binarySearch requires sPlugins to stay sorted by the plugins' natural order. Inserting
        // at the found position keeps it sorted; each item's own plugin list gives its view index.
        int pos = Collections.binarySearch(sPlugins, p);
        if (pos < 0) pos = -pos - 1; // position to add the new plugin
        sPlugins.add(pos, p);
        for (Map.Entry<GroupItemComponent, List<Plugin>> e : sObjects.entrySet()) {
            GroupActionView av = p.createGroupActionView();
            if (av == null) continue;
            List<Plugin> shown = e.getValue();
            int i = Collections.binarySearch(shown, p);
            if (i < 0) i = -i - 1;
            shown.add(i, p);
            e.getKey().addActionView(av, i);
        }
    }

    public static void dissablePlugin(Plugin p) {
        // The plugin's index in each item's own plugin list is the index of its view there.
        int pos = sPlugins.indexOf(p);
        if (pos != -1) {
            sPlugins.remove(pos);
            for (Map.Entry<GroupItemComponent, List<Plugin>> e : sObjects.entrySet()) {
                List<Plugin> shown = e.getValue();
                int i = shown.indexOf(p);
                if (i == -1) continue;
                shown.remove(i);
                e.getKey().removeActionView(i);
            }
        }
    }
}
