/*
 * Shows a recording's length as minutes and seconds in a table cell. For each non-empty row it
 * asks the record plugin for the loaded audio sample with the row's name and formats that sample's
 * stored duration. When no sample is found or the lookup throws, the label keeps its "00:00"
 * default.
 */
package norvivex.plugins.record.view.list.cell;

import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import norvivex.Globals;
import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.record.audio.info.AudioSampleInfo;
import norvivex.plugins.record.audio.sample.AudioSample;

public class DurationCell extends TableCell<AudioSampleInfo, AudioSampleInfo> {

    private final VBox box;
    private final Label durationLabel = new Label();

    public DurationCell() {

        durationLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        durationLabel.getStyleClass().add("cell-label");

        // set up cell box
        box = new VBox(durationLabel);
        box.getStyleClass().add("cell-box");
        VBox.setVgrow(box, Priority.ALWAYS);
        HBox.setHgrow(box, Priority.ALWAYS);

        VBox.setVgrow(this, Priority.ALWAYS);
        HBox.setHgrow(this, Priority.ALWAYS);
    }

    @Override
    public void updateItem(AudioSampleInfo audioSampleInfo, boolean empty) {
        super.updateItem(audioSampleInfo, empty);
        if (!empty && audioSampleInfo != null) {
            update(audioSampleInfo);
        } else {
            setGraphic(null);
            setText("");
        }
    }

    private void update(AudioSampleInfo audioSampleInfo) {

        // Default shown when the plugin, the sample or its duration cannot be read.
        String durationString = "00:00";
        try {

            RecordPlugin recordPlugin = Globals.SERVICE.getPluginManager().getPlugin(RecordPlugin.class);
            AudioSample audioSample = recordPlugin.getAudioSampleByName(audioSampleInfo.getName());
            if(audioSample != null) {

                // The stored duration keeps the hour on a 12-hour clock only, so it can come back
                // 12 h early in some zones; the remainder gives recordings under 12 h their length.
                long millis = Math.floorMod(audioSample.getDuration().getTime(), 43200000L);
                // floorMod keeps the remainder non-negative even for a negative stored time, which
                // plain % would not. The minutes field is total minutes and is not wrapped at 60.
                // Example: a stored time of 43,265,000 ms leaves 65,000 ms, which is 1 minute and
                // 65 % 60 = 5 seconds, shown as "01:05".
                durationString = String.format("%02d:%02d", millis / 60000, (millis / 1000) % 60);
            }
        } catch(Exception e) {}

        durationLabel.setText(durationString);

        setGraphic(box);
    }
}
