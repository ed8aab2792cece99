/*
 * A JavaFX panel loaded from an FXML layout, with itself as both root and controller, that puts a
 * key/value pair into the server config or removes a key from it. It registers as a config
 * observer when constructed. Each change notification appends a timestamped line to the events
 * area and rebuilds the config area from the full key set. Call stop to unregister.
 */
package norvivex.plugins.server_config_test;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import norvivex.Globals;
import norvivex.service.NorvivexService;

public class ServerConfigTestView extends VBox implements NorvivexService.ServerConfigObserver {
    /**
     * This is fetched once, when the class is initialised, so the global service must exist before
     * this class is first used.
     */
    private static final NorvivexService.ServerManager mManager = Globals.SERVICE.getServerManager();

    @FXML
    public TextArea events;

    @FXML
    public TextArea config;

    @FXML
    public TextField key;

    @FXML
    public TextField value;

    @FXML
    private void put(ActionEvent event) {
        mManager.putConfig(key.getText(), value.getText());
    }

    @FXML
    private void remove(ActionEvent event) {
        mManager.removeConfig(key.getText());
    }

    public ServerConfigTestView() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/ServerConfigTest.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            // Load injects the @FXML fields; until it returns they are null, and an IOException is
            // rethrown unchecked.
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        // Registration comes after loading so the injected text areas exist before any change
        // callback writes to them.
        mManager.registerServerConfigObserver(this);
    }

    @Override
    public void onServerConfigChanged(String key) {
        String val = mManager.getConfig(key);
        // A removed key reads back as null. For example, removing "x" logs "<date> key changed: x
        // to NULL (removed)".
        events.setText(events.getText() + new Date().toString() + " key changed: " + key + " to " + (val == null ? "NULL (removed)" : val) + "\n");
        Set<String> keys = mManager.keySet();
        String s = "";
        for (String k : keys) {
            s += k + " = " + mManager.getConfig(k);
            s += "\n";
        }
        config.setText(s);
    }

    public void stop() {
        mManager.unregisterServerConfigObserver(this);
    }
}
