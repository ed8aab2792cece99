/*
 * Builds the five table columns for audio sample rows. Every column's cell value is the whole
 * AudioSampleInfo row wrapped in a read-only property, so each custom cell class picks the fields
 * it displays. Titled columns read their headers from the plugin resources by key, while the type
 * and player columns have empty headers. Every column except the player column sets equal min,
 * preferred and max widths, so those four stay at a fixed size.
 */
package norvivex.plugins.record.view.list;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.TableColumn;

import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.record.audio.info.AudioSampleInfo;
import norvivex.plugins.record.view.list.cell.AudioSampleTypeCell;
import norvivex.plugins.record.view.list.cell.DateTimeCell;
import norvivex.plugins.record.view.list.cell.DurationCell;
import norvivex.plugins.record.view.list.cell.ParticipantCell;
import norvivex.plugins.record.view.list.cell.PlayerCell;

public class AudioSampleInfoColumnFactory {

    public static TableColumn<AudioSampleInfo, AudioSampleInfo> createRecordTypeColumn() {
        TableColumn<AudioSampleInfo, AudioSampleInfo> recordTypeColumn = new TableColumn<>("");

        recordTypeColumn.setCellFactory(column -> new AudioSampleTypeCell());
        // Wraps the row object itself rather than one of its fields, so the cell receives the
        // complete sample info.
        recordTypeColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue()));
        // Setting min, preferred and max all to 48 pins the width, so a constrained resize policy
        // cannot stretch or shrink this column.
        recordTypeColumn.setMinWidth(48);
        recordTypeColumn.setPrefWidth(48);
        recordTypeColumn.setMaxWidth(48);

        return recordTypeColumn;
    }

    public static TableColumn<AudioSampleInfo, AudioSampleInfo> createParticipantColumn() {
        // Header text is looked up in the plugin's resources by key rather than written into the
        // code.
        String title = RecordPlugin.getResourceByName("participant");
        TableColumn<AudioSampleInfo, AudioSampleInfo> recordTypeColumn = new TableColumn<>(title);

        recordTypeColumn.setCellFactory(column -> new ParticipantCell());
        recordTypeColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue()));
        recordTypeColumn.setMinWidth(200);
        recordTypeColumn.setPrefWidth(200);
        recordTypeColumn.setMaxWidth(200);

        return recordTypeColumn;
    }

    public static TableColumn<AudioSampleInfo, AudioSampleInfo> createDateTimeColumn() {
        String title = RecordPlugin.getResourceByName("date_time");
        TableColumn<AudioSampleInfo, AudioSampleInfo> dateTimeColumn = new TableColumn<>(title);

        dateTimeColumn.setCellFactory(column -> new DateTimeCell());
        dateTimeColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue()));
        dateTimeColumn.setMinWidth(176);
        dateTimeColumn.setPrefWidth(176);
        dateTimeColumn.setMaxWidth(176);

        return dateTimeColumn;
    }

    public static TableColumn<AudioSampleInfo, AudioSampleInfo> createDurationColumn() {
        String title = RecordPlugin.getResourceByName("duration");
        TableColumn<AudioSampleInfo, AudioSampleInfo> durationColumn = new TableColumn<>(title);

        durationColumn.setCellFactory(column -> new DurationCell());
        durationColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue()));
        durationColumn.setMinWidth(72);
        durationColumn.setPrefWidth(72);
        durationColumn.setMaxWidth(72);

        return durationColumn;
    }

    public static TableColumn<AudioSampleInfo, AudioSampleInfo> createPlayerColumn() {
        TableColumn<AudioSampleInfo, AudioSampleInfo> playerColumn = new TableColumn<>("");

        playerColumn.setCellFactory(column -> new PlayerCell());
        playerColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue()));
        // No max width is set, so this is the one column that can grow; under the table's
        // constrained resize policy it takes whatever width is left beyond its 300.
        playerColumn.setMinWidth(300);
        playerColumn.setPrefWidth(300);

        return playerColumn;
    }
}
