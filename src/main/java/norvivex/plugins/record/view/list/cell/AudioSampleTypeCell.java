package norvivex.plugins.record.view.list.cell;

import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import norvivex.plugins.record.audio.info.AudioSampleInfo;

/**
 * Narrow cell marking a recording's type; the label is styled per type, and its full name is in
 * the tooltip.
 */
public class AudioSampleTypeCell extends TableCell<AudioSampleInfo, AudioSampleInfo> {

    private final VBox box;
    private final Label typeLabel = new Label();

    public AudioSampleTypeCell() {

        typeLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        typeLabel.getStyleClass().add("cell-label");

        // set up cell box
        box = new VBox(typeLabel);
        box.getStyleClass().add("cell-box");
        VBox.setVgrow(box, Priority.ALWAYS);
        HBox.setHgrow(box, Priority.ALWAYS);

        VBox.setVgrow(this, Priority.ALWAYS);
        HBox.setHgrow(this, Priority.ALWAYS);
    }

    @Override
    public void updateItem(AudioSampleInfo audioSampleInfo, boolean empty) {
        super.updateItem(audioSampleInfo, empty);
        if (!empty && audioSampleInfo != null && audioSampleInfo.getType() != null) {
            update(audioSampleInfo);
        } else {
            setGraphic(null);
            setText("");
        }
    }

    private void update(AudioSampleInfo audioSampleInfo) {

        String label = audioSampleInfo.getType().getLabel();
        typeLabel.setText(label);
        typeLabel.setTooltip(new Tooltip(label));

        setGraphic(box);
    }
}
