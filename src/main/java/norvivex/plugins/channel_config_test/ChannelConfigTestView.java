/*
 * Shows and edits the config map of a chosen channel. The FXML layout is loaded with this object
 * as both root and controller, and the combo box is backed by a list that the ChannelObserver
 * callbacks fill and prune. Selecting an entry prints its key/value pairs and attaches this view
 * as that channel's change listener. put and remove edit the selected channel's config, and the
 * text is rewritten from the change callback; stop must be called to detach from the channel
 * manager and from the listened channel.
 */
package norvivex.plugins.channel_config_test;

import java.io.IOException;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import norvivex.Globals;
import norvivex.model.Channel;
import norvivex.model.ChannelChangeListener;
import norvivex.service.NorvivexService;

public class ChannelConfigTestView extends VBox implements ChannelChangeListener, NorvivexService.ChannelObserver {

    public ChannelConfigTestView() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/ChannelConfigTest.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
        cbChannels.setItems(channels);
        mChannelManager.registerChannelObserver(this);
    }

    public void stop() {
        mChannelManager.unregisterChannelObserver(this);
        if (listened != null) {
            listened.removeChannelChangeListener(this);
        }
    }

    /**
     * Writes one "key = value" line per key in keySet order; for example, a single key a holding 1
     * gives "a = 1\n", and a channel with no keys clears the area.
     */
    private void outputChannelConfig(Channel channel) {
        Set<String> keys = channel.keySet();
        String cfg = "";
        for (String k : keys) {
            cfg += k + " = " + channel.getConfig(k);
            cfg += "\n";
        }
        config.setText(cfg);
    }

    /**
     * Moves the change listener from the previously listened channel to the new one. Reselecting
     * the same channel removes the listener and then re-adds it, so it is never attached twice.
     */
    @FXML
    private void selectChannel(ActionEvent event) {
        Channel channel = cbChannels.getValue();
        if (channel != null) {
            outputChannelConfig(channel);
            if (listened != null) {
                listened.removeChannelChangeListener(this);
            }
            channel.addChannelChangeListener(this);
            listened = channel;
        }
    }

    /**
     * The key and value are passed as typed, empty text included; the area is not refreshed here
     * but through onChannelChanged.
     */
    @FXML
    private void put(ActionEvent event) {
        Channel channel = cbChannels.getValue();
        if (channel != null) {
            channel.putConfig(key.getText(), value.getText());
        }
    }

    @FXML
    private void remove(ActionEvent event) {
        Channel channel = cbChannels.getValue();
        if (channel != null) {
            channel.removeConfig(key.getText());
        }
    }

    @Override
    public void onChannelChanged(Channel channel, int field) {
        // refresh the shown config only for this field change
        if (field == 7) {
            outputChannelConfig(channel);
        }
    }

    @Override
    public void onChannelAdded(Channel channel) {
        if (channel != null) {
            channels.add(channel);
        }
    }

    @Override
    public void onChannelUpdated(Channel channel) {
    }

    @Override
    public void onChannelRemoved(Channel channel) {
        if (channel != null) {
            // Removing the listened channel also detaches the change listener and clears its
            // shown config.
            if (channel.equals(listened)) {
                listened.removeChannelChangeListener(this);
                listened = null;
                config.setText("");
            }
            channels.remove(channel);
        }
    }

    @FXML public ComboBox<Channel> cbChannels;
    @FXML public TextArea config;
    @FXML public TextField key;
    @FXML public TextField value;

    /**
     * The channel this view is registered on as a change listener, or null when there is none.
     */
    private Channel listened;

    private final ObservableList<Channel> channels = FXCollections.observableArrayList();
    private final NorvivexService.ChannelManager mChannelManager = Globals.SERVICE.getChannalManager();

}
