/*
 * Shows a single user in a small undecorated window that can be dragged. The window closes itself
 * half a second after the pointer leaves it or it loses focus, unless the pointer comes back
 * first. While it is open, a key filter on its scene drives push-to-talk with the key configured
 * in ShortcutSettings, and a settings observer swaps that filter when the key changes. Closes from
 * the window system or the timer go through the manager's closeFloat with this user id, and
 * close() then tears everything down. The closed flag keeps late events from arming the timer
 * again.
 */
package norvivex.plugins.pullout;

import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.Globals;
import norvivex.dc.UserItemComponent;
import norvivex.dc.UserItemFactory;
import norvivex.dc.core.NorvivexDC;
import norvivex.service.ShortcutSettings;
import norvivex.service.NorvivexService;
import norvivex.settings.Settings;
import norvivex.settings.SettingsObserver;

public class UserFloater {
    private static final Logger LOGGER = LogManager.getLogger(UserFloater.class.getName());
    /**
     * Resolved once at construction; it is null if the plugin is disabled at that moment.
     */
    private final PulloutManager mManager = Globals.SERVICE.getPluginManager().getPlugin(PulloutPlugin.class).getManager();
    private final Stage stage;
    private final Scene scene;
    private final UserItemComponent userItem;
    private final int userId;
    private EventHandler<KeyEvent> keyEventHandler;
    private SettingsObserver shortcutObserver;
    /**
     * initialX and initialY hold the pointer's position inside the scene at the last non-middle
     * press.
     */
    private double initialX, initialY, initialsX, initialsY;
    private Timer closeTimer;
    private boolean closed;

    public void close() {
        LOGGER.info("user floater close");
        // Set before anything else, so startTimer() does nothing from here on.
        closed = true;
        stopTimer();
        // Detaching the observer stops later settings changes from rebuilding the key filter for
        // this window.
        NorvivexDC.SETTINGS.getSettings(ShortcutSettings.class).removeSettingsObserver(shortcutObserver);
        userItem.setUser(null);
        stage.close();
    }

    public UserFloater(int uid) {
        userId = uid;
        stage = new Stage(StageStyle.UNDECORATED);
        stage.setIconified(false);
        final AnchorPane ap  = new AnchorPane();
        ap.getStylesheets().add(getClass().getResource("/css/NorvivexTheme.css").toExternalForm());
        ap.setId("user-item-pad");
        userItem = UserItemFactory.newUserItem();
        AnchorPane.setTopAnchor(userItem, 0.0);
        AnchorPane.setRightAnchor(userItem, 0.0);
        AnchorPane.setBottomAnchor(userItem, 0.0);
        AnchorPane.setLeftAnchor(userItem, 0.0);
        ap.getChildren().add(userItem);
        final NorvivexService.UserManager um = Globals.SERVICE.getUserManager();
        // Without a user manager the window opens with no title and no user shown.
        if (um != null) {
            stage.setTitle(um.getUser(uid).getName());
            userItem.setUser(um.getUser(uid));
        }

        scene = new Scene(ap);
        stage.setScene(scene);

        // One handler on the root event type sees every event, but only mouse events are acted on.
        scene.addEventHandler(EventType.ROOT, event -> {
            if (event instanceof MouseEvent) {
                final MouseEvent me = ((MouseEvent) event);
                final EventType et = me.getEventType();
                if (MouseEvent.MOUSE_ENTERED.equals(et)) {
                    stopTimer();
                } else if (MouseEvent.MOUSE_EXITED.equals(et)) {
                    startTimer();
                } else if (MouseEvent.MOUSE_DRAGGED.equals(et)) {
                    // Moves the window so the grabbed point stays under the pointer. With a press
                    // at scene (30, 10) and a drag to screen (500, 300), the window goes to (470,
                    // 290). Middle-button drags are ignored.
                    if (me.getButton() != MouseButton.MIDDLE)
                        setCoordinates(((MouseEvent) event).getScreenX() - initialX, ((MouseEvent) event).getScreenY() - initialY);
                } else if (MouseEvent.MOUSE_PRESSED.equals(et)) {
                    if (me.getButton() != MouseButton.MIDDLE) {
                        // Scene-relative offsets that the drag branch subtracts from the screen
                        // position.
                        initialX = me.getSceneX();
                        initialY = me.getSceneY();
                    }
                }
            }
        });
        final ShortcutSettings ss = NorvivexDC.SETTINGS.getSettings(ShortcutSettings.class);
        // The PTT shortcut key comes from settings. The observer below rebuilds the key filter
        // whenever that setting changes, until the floater closes.
        KeyCode kc = KeyCode.getKeyCode(ss.getApplicationSetting(ShortcutSettings.PTT));
        generateKeyEventHandler(kc);
        // The observer is kept in a field so close() can remove it.
        ss.addSettingsObserver(shortcutObserver = new SettingsObserver() {
            @Override
            public void onSettingsChanged(Settings s, int key) {
                if (ShortcutSettings.PTT == key){
                    KeyCode kc = KeyCode.getKeyCode(s.getApplicationSetting(key));
                    generateKeyEventHandler(kc);
                }
            }
        });

        stage.setOnCloseRequest(event -> {
            // Consuming the request stops the default close; closing is left to the manager.
            mManager.closeFloat(userId);
            event.consume();
        });
        // Losing focus starts the same delayed close as the pointer leaving.
        stage.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                startTimer();
            }
        });
        stage.sizeToScene();
        stage.show();
    }

    private void startTimer() {
        LOGGER.info("Start timer");
        if (closed) {
            return;
        }
        // Cancels any pending timer first, so only one close is ever scheduled.
        stopTimer();
        // A daemon thread, so a pending timer does not keep the JVM running.
        closeTimer = new Timer("close-pullout-timer", true);
        closeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the timer thread, so the close is handed to the JavaFX
                // application thread, which owns the stage.
                Platform.runLater(() -> mManager.closeFloat(userId));
            }
        }, 500);
    }

    private void stopTimer() {
        LOGGER.info("Stop timer");
        if (closeTimer != null) {
            closeTimer.cancel();
            // purge() drops the cancelled task from the timer's queue. A cancelled Timer cannot be
            // reused, so startTimer() always creates a new one.
            closeTimer.purge();
        }
        closeTimer = null;
    }

    public void setCoordinates(double x, double y) {
        this.scene.getWindow().setX(x);
        this.scene.getWindow().setY(y);
    }

    public void setCenterCoordinates(double x, double y) { // x, y - desired center of the window
        // Offsets by half the current window size. A 200x100 window centred on (500, 400) is
        // placed at (400, 350).
        setCoordinates(x - this.scene.getWindow().getWidth() / 2, y - this.scene.getWindow().getHeight() / 2);
    }

    private void generateKeyEventHandler(KeyCode keyCode){
        // Removes the previous filter, so only one push-to-talk key is active after a settings
        // change.
        if (keyEventHandler != null){
            scene.removeEventFilter(KeyEvent.ANY, keyEventHandler);
        }
        keyEventHandler = new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                // A press of the key requests push-to-talk. Any other event type with the same
                // code, such as a release, ends it.
                if (event.getEventType() == KeyEvent.KEY_PRESSED){
                    if (event.getCode().equals(keyCode)){
                        Globals.SERVICE.getPttManager().requestOrTogglePtt(true, false);
                    }
                }else {
                    if (event.getCode().equals(keyCode)){
                        Globals.SERVICE.getPttManager().requestOrTogglePtt(false, false);
                    }
                }
            }
        };
        // Added as a filter, so it sees key events in the capture phase, before handlers on nodes
        // inside the scene.
        scene.addEventFilter(KeyEvent.ANY, keyEventHandler);
    }
}
