/*
 * Provides the root pane for application windows: it loads its overlay from FXML, hosts one
 * content node beneath that overlay, and shows progress text on the overlay either on request from
 * the event bus or as the connection state changes. When shortcut handling is on, it installs a
 * scene-wide key filter that turns presses and releases of the configured push-to-talk key into
 * push-to-talk requests. The filter follows the pane from scene to scene through a scene listener,
 * and it is rebuilt when the push-to-talk setting changes. onParentWindowClose drops the bus,
 * service and settings registrations that the constructor made.
 */
package norvivex.dc.window;

import com.google.common.eventbus.Subscribe;

import java.io.IOException;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.Globals;
import norvivex.dc.common.ShowOverlayEvent;
import norvivex.dc.core.NorvivexDC;
import norvivex.service.ShortcutSettings;
import norvivex.service.NorvivexService;
import norvivex.settings.SettingsObserver;

public class Frame extends AnchorPane implements NorvivexService.ConnectionObserver {

    private static final Logger LOGGER = LogManager.getLogger(Frame.class.getName());

    /**
     * The single hosted node, kept so setContent can remove it before adding a replacement.
     */
    private Node mContentNode;

    /**
     * Current push-to-talk filter, null until setKeyEventHandler runs; it is replaced rather than
     * changed, so removing it needs the old instance.
     */
    private EventHandler<KeyEvent> keyEventHandler;

    /**
     * Kept so onParentWindowClose can remove the same observer instance that the constructor
     * added.
     */
    private SettingsObserver shortcutObserver;

    @FXML
    private Parent mOverlay;

    @FXML
    private Label mProgress;

    /**
     * True while a ShowOverlayEvent has asked for the overlay; connection updates leave the
     * overlay alone during that time.
     */
    private boolean show;

    /**
     * Moves the current key filter from the old scene to the new one whenever this pane changes
     * scene, including its first placement into a scene after construction.
     */
    private final ChangeListener<Scene> sceneChangeListener = new ChangeListener<Scene>() {
        @Override
        public void changed(ObservableValue<? extends Scene> observable, Scene oldScene, Scene newScene) {
            if (oldScene != null && keyEventHandler != null) {
                oldScene.removeEventFilter(KeyEvent.ANY, keyEventHandler);
            }
            if (newScene != null && keyEventHandler != null) {
                newScene.addEventFilter(KeyEvent.ANY, keyEventHandler);
            }
        }
    };

    private boolean handleShortcutKeyEvents;

    public Frame() {
        this(false);
    }

    public Frame(boolean checkConnection) {
        this(checkConnection, true);
    }

    public Frame(boolean checkConnection, boolean hadleShortcutKeyEvents) {
        Globals.EVENT_BUS.register(this);

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/Frame.fxml"));
        // Root and controller are both this pane, so the FXML children are added here and mOverlay
        // and mProgress are injected before the code below uses them.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        fxmlLoader.setResources(Globals.mBundle);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (checkConnection) {
            Globals.SERVICE.registerObserver(this);
        }

        // At this point the pane has no scene, so the filter is only created here and is attached
        // later by sceneChangeListener.
        setHandleShortcutKeyEvents(hadleShortcutKeyEvents);

        ShortcutSettings shortcutSettings = NorvivexDC.SETTINGS.getSettings(ShortcutSettings.class);
        // Rebuilds the filter when the push-to-talk key setting changes, but only while shortcut
        // handling is enabled.
        shortcutSettings.addSettingsObserver(shortcutObserver = (s, key) -> {
            if (handleShortcutKeyEvents && ShortcutSettings.PTT == key) {
                KeyCode kc = KeyCode.getKeyCode(s.getApplicationSetting(key));
                setKeyEventHandler(kc);
            }
        });
    }

    public void setContent(Node node) {
        if (mContentNode != null) {
            getChildren().remove(mContentNode);
        }

        mContentNode = node;

        if (mContentNode != null) {
            // Zero anchors on all four sides stretch the content to fill the pane.
            setBottomAnchor(mContentNode, 0.0);
            setLeftAnchor(mContentNode, 0.0);
            setRightAnchor(mContentNode, 0.0);
            setTopAnchor(mContentNode, 0.0);

            mContentNode.prefWidth(-1.0);
            mContentNode.prefHeight(-1.0);

            // Index 0 puts the content behind the FXML overlay, so the overlay draws on top of it.
            getChildren().add(0, mContentNode);
        }
    }

    public void onParentWindowClose() {
        Globals.EVENT_BUS.unregister(this);
        Globals.SERVICE.unregisterObserver(this);
        NorvivexDC.SETTINGS.getSettings(ShortcutSettings.class).removeSettingsObserver(shortcutObserver);
    }

    /**
     * Detaches the previous filter from the current scene before replacing it, so no more than one
     * push-to-talk filter stays attached. If the setting names no known key, keyCode is null and
     * the filter never matches.
     */
    private void setKeyEventHandler(KeyCode keyCode) {
        Scene scene = sceneProperty().getValue();
        if (scene != null && keyEventHandler != null) {
            scene.removeEventFilter(KeyEvent.ANY, keyEventHandler);
        }

        keyEventHandler = new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {

                // A press of the key requests push-to-talk on, and any other key event type with
                // the same code, such as a release, turns it off. Consuming the event keeps it
                // from reaching the focused control.
                if (event.getEventType() == KeyEvent.KEY_PRESSED) {
                    if (event.getCode().equals(keyCode)) {
                        Globals.SERVICE.getPttManager().requestOrTogglePtt(true, false);
                        event.consume();
                    }

                } else {
                    if (event.getCode().equals(keyCode)) {
                        Globals.SERVICE.getPttManager().requestOrTogglePtt(false, false);
                        event.consume();
                    }
                }
            }
        };

        if (scene != null) {
            scene.addEventFilter(KeyEvent.ANY, keyEventHandler);
        }
    }

    private void removeKeyEventHandler() {
        Scene scene = sceneProperty().getValue();

        if (scene != null && keyEventHandler != null) {
            scene.removeEventFilter(KeyEvent.ANY, keyEventHandler);
        }
    }

    private void setSceneChangeListener() {
        sceneProperty().addListener(sceneChangeListener);
    }

    private void removeSceneChangeListener() {
        sceneProperty().removeListener(sceneChangeListener);
    }


    /**
     * Showing the overlay sets the event's text; hiding it leaves the last text in place.
     */
    @Subscribe
    public void showOverlay(ShowOverlayEvent e) {
        show = e.isShow();
        mOverlay.setVisible(show);
        if (show) {
            mProgress.setText(e.getText());
        }
    }

    @Override
    public void onConnectionStateChanged(int state) {
        LOGGER.warn("onConnectionStateChanged(): " + state);

        // An overlay requested through showOverlay takes priority over connection updates.
        if (show) {
            return;
        }

        // The overlay is hidden by default. Only connecting, reconnecting and synchronizing show
        // it again, while connected and disconnected just update the text.
        mOverlay.setVisible(false);

        switch (state) {
            case NorvivexService.CONNECTION_STATE_CONNECTING:
                mOverlay.setVisible(true);
                mProgress.setText(Globals.mBundle.getString("login_progress_connecting"));
                break;
            case NorvivexService.CONNECTION_STATE_RECONNECTING:
                mOverlay.setVisible(true);
                mProgress.setText(Globals.mBundle.getString("login_progress_reconnecting"));
                break;
            case NorvivexService.CONNECTION_STATE_SYNCHRONIZING:
                mOverlay.setVisible(true);
                mProgress.setText(Globals.mBundle.getString("login_progress_synchronizing"));
                break;
            case NorvivexService.CONNECTION_STATE_CONNECTED:
                mProgress.setText(Globals.mBundle.getString("login_progress_connected"));
                break;
            case NorvivexService.CONNECTION_STATE_DISCONNECTED:
                mProgress.setText(Globals.mBundle.getString("login_progress_disconnected"));
                break;
            default:
                mProgress.setText(Globals.mBundle.getString("login_progress"));
                LOGGER.error("Unexisting Connection State recieved");
                break;
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
    }

    public boolean isHandleShortcutKeyEvents() {
        return handleShortcutKeyEvents;
    }

    /**
     * Removes the scene listener and the filter first, so repeated calls never register them
     * twice; disabling leaves both removed.
     */
    public void setHandleShortcutKeyEvents(boolean hadleShortcutKeyEvents) {
        this.handleShortcutKeyEvents = hadleShortcutKeyEvents;

        removeSceneChangeListener();
        removeKeyEventHandler();

        if (hadleShortcutKeyEvents) {
            ShortcutSettings shortcutSettings = NorvivexDC.SETTINGS.getSettings(ShortcutSettings.class);
            KeyCode kc = KeyCode.getKeyCode(shortcutSettings.getApplicationSetting(ShortcutSettings.PTT));
            setKeyEventHandler(kc);
            setSceneChangeListener();
        }
    }
}
