package norvivex.plugins.record.view.list.cell;

import java.text.SimpleDateFormat;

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

    /**
     * Only the minute and second fields are printed, and the value is read as milliseconds. For
     * example, 90,000 ms shows as 01:30.
     */
    private static final SimpleDateFormat DURATION_FORMAT = new SimpleDateFormat("mm:ss");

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

        // Shown when no sample exists under the info's name, or when the lookup or formatting
        // throws.
        String durationString = "00:00";
        try {

            RecordPlugin recordPlugin = Globals.SERVICE.getPluginManager().getPlugin(RecordPlugin.class);
            // Samples are looked up by the info's name, and a null result keeps the default text.
            AudioSample audioSample = recordPlugin.getAudioSampleByName(audioSampleInfo.getName());
            if(audioSample != null) {

                durationString = DURATION_FORMAT.format(audioSample.getDuration());
            }
        } catch(Exception e) {}

        durationLabel.setText(durationString);

        setGraphic(box);
    }
}
