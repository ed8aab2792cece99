/*
 * Builds the filter panel: a collapsible titled pane holding a type picker with an add button, a
 * column of condition views, and an apply button. The view holds no filtering logic. Callers add
 * and remove condition views and register handlers, and the buttons forward the selected type or
 * the click to those handlers.
 */
package norvivex.plugins.record.view.restriction;

import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import norvivex.dc.common.Callback;
import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.record.restriction.ConditionType;
import norvivex.plugins.record.view.restriction.condition.AbstractConditionView;

public class RestrictionView extends VBox {

    /**
     * COUNT is not offered in the picker, and this static list of choices is shared by every
     * instance.
     */
    private static final ObservableList<ConditionType> CONDITION_TYPES = FXCollections.observableArrayList(
            ConditionType.PARTICIPANT_USER_ID,
            ConditionType.CHANNEL_ID,
            ConditionType.DATE_TIME,
            ConditionType.AUDIO_SAMPLE_TYPE);

    private final VBox conditionBox;
    private final ComboBox<ConditionType> conditionComboBox;
    private final Button addConditionButton;
    private final Button applyRestrictionButton;

    public RestrictionView() {
        getStyleClass().add("restriction-view");

        conditionBox = new VBox();
        conditionBox.getStyleClass().add("condition-box");

        conditionComboBox = new ComboBox<>();
        conditionComboBox.setItems(CONDITION_TYPES);
        conditionComboBox.setPromptText(RecordPlugin.getResourceByName("select"));
        // The cell factory labels the drop-down entries while the converter labels the selected
        // value shown on the closed box; both are needed for localized text in each place.
        conditionComboBox.setCellFactory(listView -> new ConditionTypeComboBoxCell());
        conditionComboBox.setConverter(new ConditionTypeStringConverter());
        // Preselects the first type, PARTICIPANT_USER_ID, so the add button works without the user
        // first opening the list.
        conditionComboBox.getSelectionModel().selectFirst();

        addConditionButton = new Button(RecordPlugin.getResourceByName("add"));
        applyRestrictionButton = new Button(RecordPlugin.getResourceByName("apply"));

        HBox addConditionBox = new HBox(conditionComboBox, addConditionButton);
        addConditionBox.getStyleClass().add("add-condition-box");

        VBox contentBox = new VBox(addConditionBox, conditionBox, applyRestrictionButton);
        contentBox.getStyleClass().add("content-box");

        TitledPane titledPane = new TitledPane();
        titledPane.setText(RecordPlugin.getResourceByName("filter"));
        titledPane.setContent(contentBox);

        // Wrapping the single pane in an accordion lets the user collapse the whole filter panel.
        Accordion accordion = new Accordion(titledPane);
        getChildren().addAll(accordion);
    }

    public void addConditionView(AbstractConditionView view) {
        // Views are appended in call order, so they appear top to bottom in the order they were
        // added.
        conditionBox.getChildren().addAll(view);
    }

    public void removeConditionView(AbstractConditionView view) {
        conditionBox.getChildren().remove(view);
    }

    /**
     * Each call replaces the earlier handler, since setOnAction keeps only one.
     */
    public void setOnAddConditionAction(Consumer<ConditionType> consumer) {
        addConditionButton.setOnAction(event -> {
            ConditionType conditionType = conditionComboBox.getSelectionModel().getSelectedItem();

            // Guards against a cleared selection so the consumer never receives null.
            if (conditionType != null) {
                consumer.accept(conditionType);
            }
        });
    }

    public void setOnApplyRestrictionAction(Callback callback) {
        // Only one apply handler is kept; a later call replaces it.
        applyRestrictionButton.setOnAction(event -> callback.call());
    }
}
