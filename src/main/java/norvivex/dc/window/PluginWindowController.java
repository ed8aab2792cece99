/*
 * Pairs a PluginWindow with a caller-chosen id that WindowsManager uses for lookup and closing;
 * build() is the only way to create one, because the constructor is private.
 */
package norvivex.dc.window;

public class PluginWindowController extends WindowController {

    private final String id;
    private final PluginWindow window;

    public static PluginWindowController build(String id, String title) {
        PluginWindow window = new PluginWindow(title);
        return new PluginWindowController(id, window);
    }

    private PluginWindowController(String id, PluginWindow window) {
        this.id = id;
        this.window = window;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public PluginWindow getWindow() {
        return window;
    }
}
