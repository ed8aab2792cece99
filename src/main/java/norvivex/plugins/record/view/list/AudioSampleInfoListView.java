/*
 * Table pane that shows audio sample infos in a read-only, single-selection table with the five
 * columns from the column factory. It holds no data of its own: the controller hands it a sorted
 * list, and calls checkScrollPosition after each reload so the last row is brought into view.
 */
package norvivex.plugins.record.view.list;

import javafx.collections.transformation.SortedList;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import norvivex.Globals;
import norvivex.plugins.record.audio.info.AudioSampleInfo;

public class AudioSampleInfoListView extends VBox {

    private final TableView<AudioSampleInfo> tableView;

    public AudioSampleInfoListView() {
        tableView = buildTableView();
        getChildren().addAll(tableView);

        getStyleClass().addAll("record-list-view");

        VBox.setVgrow(this, Priority.ALWAYS);
        HBox.setHgrow(this, Priority.ALWAYS);
    }

    private TableView<AudioSampleInfo> buildTableView() {
        TableView<AudioSampleInfo> tableView = new TableView<>();

        tableView.setEditable(false);
        // Shown while the table has no items, with text from the global resource bundle.
        tableView.setPlaceholder(new Label(Globals.mBundle.getString("table_placeholder")));

        TableView.TableViewSelectionModel<AudioSampleInfo> selectionModel = tableView.getSelectionModel();
        selectionModel.setSelectionMode(SelectionMode.SINGLE);

        // The constrained policy fits the columns to the table width, so the fixed-width columns
        // keep their size and the player column takes up the rest.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.getColumns().add(AudioSampleInfoColumnFactory.createRecordTypeColumn());
        tableView.getColumns().add(AudioSampleInfoColumnFactory.createParticipantColumn());
        tableView.getColumns().add(AudioSampleInfoColumnFactory.createDateTimeColumn());
        tableView.getColumns().add(AudioSampleInfoColumnFactory.createDurationColumn());
        tableView.getColumns().add(AudioSampleInfoColumnFactory.createPlayerColumn());

        tableView.getStyleClass().addAll("record-table");

        VBox.setVgrow(tableView, Priority.ALWAYS);
        HBox.setHgrow(tableView, Priority.ALWAYS);

        return tableView;
    }

    public void checkScrollPosition() {
        // With the ascending timestamp order, the last index is the latest sample; an empty table
        // gives -1, so no scroll is attempted.
        int lastIndex = tableView.getItems().size() - 1;
        if (lastIndex >= 0) {
            tableView.scrollTo(lastIndex);
        }
    }

    public void setItems(SortedList<AudioSampleInfo> items) {
        tableView.setItems(items);
    }
}
