package norvivex.plugins;

import static norvivex.plugins.Console.await;
import static norvivex.plugins.Console.channel;
import static norvivex.plugins.Console.click;
import static norvivex.plugins.Console.fx;
import static norvivex.plugins.Console.groupAction;
import static norvivex.plugins.Console.plugin;
import static norvivex.plugins.Console.user;
import static norvivex.plugins.Console.userAction;
import static norvivex.plugins.Console.window;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Supplier;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import norvivex.Globals;
import norvivex.dc.GroupTreeItemComponent;
import norvivex.dc.UserTreeItemComponent;
import norvivex.dc.core.NorvivexDC;
import norvivex.model.Channel;
import norvivex.model.Ptt;
import norvivex.model.User;
import norvivex.plugins.channel_config_test.ChannelConfigTest;
import norvivex.plugins.channel_config_test.ChannelConfigTestView;
import norvivex.plugins.device_info.DeviceInfoConstants;
import norvivex.plugins.encryption.EncryptionPlugin;
import norvivex.plugins.mute.MutePlugin;
import norvivex.plugins.permission.PermissionPlugin;
import norvivex.plugins.pluginmanager.PluginManagerPlugin;
import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.server_config_test.ServerConfigTest;
import norvivex.plugins.user_config_test.UserConfigTest;
import norvivex.plugins.user_config_test.UserConfigTestView;
import norvivex.service.ShortcutSettings;
import norvivex.settings.SettingsPresenter;

/**
 * Part 1 of the console plugins, each through the connected console (see Console).
 */
class ConsolePluginsTest {

    @BeforeAll
    static void start() throws Exception {
        Console.start();
    }

    @Test
    void muteTogglesUserAndChannelFromTheContextMenus() throws Exception {
        User alice = user("alice");
        Channel dispatch = channel(1);
        String userLabel = MutePlugin.BUNDLE.getString("user_action");
        String groupLabel = MutePlugin.BUNDLE.getString("group_action");

        fx(() -> { userAction(alice, userLabel).fire(); return null; });
        assertTrue(alice.isMuted());
        assertTrue(fx(() -> showsIcon(alice, "#iconSoundStateMute")));
        fx(() -> { userAction(alice, userLabel).fire(); return null; });
        assertFalse(alice.isMuted());
        assertTrue(fx(() -> showsIcon(alice, "#iconSoundStateActive")));
        assertFalse(fx(() -> userAction(user("dispatcher"), userLabel).isVisible()));

        fx(() -> { groupAction(dispatch, groupLabel).fire(); return null; });
        assertTrue(dispatch.isMuted());
        fx(() -> { groupAction(dispatch, groupLabel).fire(); return null; });
        assertFalse(dispatch.isMuted());
    }

    /** Whether the user's tree row shows the icon. */
    private static boolean showsIcon(User user, String id) {
        return Console.windowTreeValues().stream().anyMatch(value -> value instanceof UserTreeItemComponent
                && ((UserTreeItemComponent) value).getUser() == user && ((Node) value).lookup(id) != null);
    }

    @Test
    void permissionAnswersReachTheTreeRows() throws Exception {
        // channel 2 lets enter and listen but not speak; the others allow all three
        await(() -> deniedIcons(2) == 1 && deniedIcons(1) == 0);
        PermissionPlugin permissions = plugin(PermissionPlugin.class);
        assertTrue(permissions.canEnter(2) && permissions.canListen(2));
        assertFalse(permissions.canSpeak(2));
    }

    private static int deniedIcons(int channelId) {
        return Console.windowTreeValues().stream()
                .filter(value -> value instanceof GroupTreeItemComponent)
                .map(GroupTreeItemComponent.class::cast)
                .filter(row -> row.getChannel() != null && row.getChannel().getId() == channelId)
                .mapToInt(row -> ((Pane) row.lookup(".groupTreeItemHBoxPermission")).getChildren().size())
                .findFirst().orElse(-1);
    }

    @Test
    void configViewsPutAndRemoveThroughTheServer() throws Exception {
        User bob = user("bob");
        Channel field = channel(2);
        UserConfigTestView userView = (UserConfigTestView) Console.open(plugin(UserConfigTest.class));
        ChannelConfigTestView channelView = (ChannelConfigTestView) Console.open(plugin(ChannelConfigTest.class));
        Node serverView = Console.open(plugin(ServerConfigTest.class));

        fx(() -> { userView.users.setValue(bob); return null; });
        putAndRemove(userView, () -> bob.getConfig("test_key"));
        fx(() -> { channelView.cbChannels.setValue(field); return null; });
        putAndRemove(channelView, () -> field.getConfig("test_key"));
        putAndRemove(serverView, () -> Globals.SERVICE.getServerManager().getConfig("test_key"));
        assertTrue(((TextArea) serverView.lookup("#events")).getText().contains("key changed: test_key to NULL (removed)"));
    }

    private static void putAndRemove(Node view, Supplier<String> stored) throws Exception {
        fx(() -> {
            ((TextField) view.lookup("#key")).setText("test_key");
            ((TextField) view.lookup("#value")).setText("42");
            click(view, "Put");
            return null;
        });
        await(() -> "42".equals(stored.get()) && ((TextArea) view.lookup("#config")).getText().contains("test_key = 42"));
        fx(() -> { click(view, "Remove"); return null; });
        await(() -> stored.get() == null && !((TextArea) view.lookup("#config")).getText().contains("test_key"));
    }

    @Test
    void pluginManagerPageSavesItsListsAndReadsThemBack() throws Exception {
        RecordPlugin record = plugin(RecordPlugin.class);
        moveByDoubleClick(record, 0);
        assertFalse(record.isEnabled());
        assertFalse(Globals.SERVICE.getPluginManager().getSettings().canPluginBeEnabled(RecordPlugin.class));

        moveByDoubleClick(record, 1);
        assertTrue(record.isEnabled());
    }

    /** Opens the page, double-clicks the plugin in list 0 (enabled) or 1 (disabled), saves. */
    @SuppressWarnings("unchecked")
    private static void moveByDoubleClick(Plugin plugin, int from) throws Exception {
        fx(() -> {
            SettingsPresenter page = plugin(PluginManagerPlugin.class).getSettingsView();
            page.onInitialize();
            List<ListView<Plugin>> lists = page.getView().lookupAll(".list-view").stream()
                    .map(node -> (ListView<Plugin>) node).toList();
            assertTrue(lists.get(from).getItems().contains(plugin));
            lists.get(from).getSelectionModel().select(plugin);
            Event.fireEvent(lists.get(from), new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                    MouseButton.PRIMARY, 2, false, false, false, false, true, false, false, false, false, false, null));
            assertTrue(lists.get(1 - from).getItems().contains(plugin));
            return page.onSave();
        });
    }

    @Test
    void pulledOutUserWindowOpensAndCloses() throws Exception {
        ShortcutSettings shortcuts = NorvivexDC.SETTINGS.getSettings(ShortcutSettings.class);
        fx(() -> shortcuts.putApplicationSetting(ShortcutSettings.PTT, KeyCode.F5.getName()));
        String label = ResourceBundle.getBundle("norvivex.plugins.pullout.pullout").getString("user_action");
        Window floater = fx(() -> {
            userAction(user("alice"), label).fire();
            return window("alice");
        });
        assertTrue(floater != null && floater.isShowing());
        // The push-to-talk key saved in the settings talks from the window.
        Ptt ptt = Globals.SERVICE.getPttManager().getPtt();
        fx(() -> { fireF5(floater, KeyEvent.KEY_PRESSED); return null; });
        await(() -> ptt.isRequested() || ptt.isGranted());
        fx(() -> { fireF5(floater, KeyEvent.KEY_RELEASED); return null; });
        await(() -> !ptt.isRequested() && !ptt.isGranted());
        fx(() -> shortcuts.putApplicationSetting(ShortcutSettings.PTT, KeyCode.ESCAPE.getName()));
        fx(() -> { floater.fireEvent(new WindowEvent(floater, WindowEvent.WINDOW_CLOSE_REQUEST)); return null; });
        assertFalse(floater.isShowing());
    }

    private static void fireF5(Window window, EventType<KeyEvent> type) {
        Event.fireEvent(window.getScene().getRoot(), new KeyEvent(type, "", "", KeyCode.F5, false, false, false, false));
    }

    @Test
    void deviceInfoAnswerOfTheHandsetFillsTheDialog() throws Exception {
        ResourceBundle bundle = DeviceInfoConstants.RESOURCE_BUNDLE;
        fx(() -> { userAction(user("alice"), bundle.getString("context_menu_item")).fire(); return null; });
        await(() -> window(bundle.getString("dialog_title")) != null);
        Window dialog = window(bundle.getString("dialog_title"));
        List<String> texts = fx(() -> dialog.getScene().getRoot().lookupAll(".label").stream()
                .map(node -> ((javafx.scene.control.Label) node).getText()).toList());
        assertTrue(texts.containsAll(List.of("80 %", "disconnected", "-71 dBm", "voice, data", "fix, 7 satellites", "off")));
        fx(() -> { dialog.hide(); return null; });
    }

    @Test
    void sharedKeyReachesTheHandsetAndSealsVoice() throws Exception {
        EncryptionPlugin encryption = plugin(EncryptionPlugin.class);
        assertTrue(encryption.isEnabled());
        fx(() -> {
            setEncryptionKey(encryption, "k3y");
            userAction(user("alice"), EncryptionPlugin.getResourceByName("user_action")).fire();
            return null;
        });
        await(() -> Console.handset.notifications.stream()
                .anyMatch(n -> "SHARE_KEY_NOTIFICATION".equals(n.get("type")) && "k3y".equals(n.get("SHARED_KEY"))));

        // both keys are k3y now: a frame sealed for sending opens on receiving
        byte[] frame = {1, 2, 3, 4, 5};
        byte[] sealed = encryption.encrypt(frame, frame.length);
        assertArrayEquals(frame, encryption.decrypt(sealed, sealed.length));
        encryption.setDecryptionKey("other");
        assertEquals(null, encryption.decrypt(sealed, sealed.length));
        fx(() -> { setEncryptionKey(encryption, ""); return null; });
    }

    /** Through the plugin's settings page. */
    private static void setEncryptionKey(EncryptionPlugin encryption, String key) {
        SettingsPresenter page = encryption.getSettingsView();
        page.onInitialize();
        page.getView().lookupAll(".text-field").forEach(field -> ((TextField) field).setText(key));
        page.onSave();
    }
}
