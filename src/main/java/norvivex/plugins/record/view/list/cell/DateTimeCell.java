/*
 * Renders an audio sample's start time in a table cell as one formatted label. updateItem either
 * fills the label from the row's start timestamp and shows its box, or clears the cell when the
 * row is empty.
 */
package norvivex.plugins.record.view.list.cell;

import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import norvivex.dc.common.TimeUtils;
import norvivex.plugins.record.audio.info.AudioSampleInfo;

public class DateTimeCell extends TableCell<AudioSampleInfo, AudioSampleInfo> {

    private final VBox box;
    private final Label dateTimeLabel = new Label();

    public DateTimeCell() {

        dateTimeLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        dateTimeLabel.getStyleClass().add("cell-label");

        // set up cell box
        box = new VBox(dateTimeLabel);
        box.getStyleClass().add("cell-box");
        VBox.setVgrow(box, Priority.ALWAYS);
        HBox.setHgrow(box, Priority.ALWAYS);

        VBox.setVgrow(this, Priority.ALWAYS);
        HBox.setHgrow(this, Priority.ALWAYS);
    }

    @Override
    public void updateItem(AudioSampleInfo audioSampleInfo, boolean empty) {
        // The superclass call comes first so the cell's item and empty state are current before
        // the graphic changes. Recycled cells must clear both graphic and text on an empty row, or
        // they would keep showing the previous row's time.
        super.updateItem(audioSampleInfo, empty);
        if (!empty && audioSampleInfo != null) {
            update(audioSampleInfo);
        } else {
            setGraphic(null);
            setText("");
        }
    }

    private void update(AudioSampleInfo audioSampleInfo) {

        String formattedDateTime = TimeUtils.getFormattedDateTime(audioSampleInfo.getStartTimestamp());
        dateTimeLabel.setText(formattedDateTime);

        setGraphic(box);
    }
}
