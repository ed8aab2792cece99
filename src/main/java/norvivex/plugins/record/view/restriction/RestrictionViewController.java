/*
 * Ties the filter panel to the restriction logic. It creates the view, tracks at most one
 * condition view per type in a map, and on apply turns the enabled ones into a restriction passed
 * to the registered consumer. Adding a type that is already present does nothing. A view's remove
 * action takes it out of both the panel and the map, so its type can be added again. A count
 * condition view is added at construction, since the picker does not offer COUNT.
 */
package norvivex.plugins.record.view.restriction;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javafx.scene.Node;

import norvivex.Globals;
import norvivex.dc.common.restriction.Restriction;
import norvivex.plugins.record.audio.info.AudioSampleInfo;
import norvivex.plugins.record.restriction.ConditionType;
import norvivex.plugins.record.view.restriction.condition.AbstractConditionView;
import norvivex.plugins.record.view.restriction.condition.AudioSampleTypeConditionView;
import norvivex.plugins.record.view.restriction.condition.ChannelIdConditionView;
import norvivex.plugins.record.view.restriction.condition.CountConditionView;
import norvivex.plugins.record.view.restriction.condition.UserIdConditionView;

public class RestrictionViewController {

    /**
     * Keyed by type, this map enforces one view per type and is what onApplyRestriction reads; it
     * must stay in step with the children of the panel's condition box.
     */
    private final Map<ConditionType, AbstractConditionView> addedConditionViews;
    private final RestrictionView restrictionView;
    /**
     * Must be set through setOnApplyRestrictionAction before the apply button is clicked, because
     * onApplyRestriction calls it without a null check.
     */
    private Consumer<Restriction<AudioSampleInfo>> applyRestrictionAction;

    public RestrictionViewController() {
        addedConditionViews = new HashMap<>();
        restrictionView = new RestrictionView();

        restrictionView.setOnAddConditionAction(this::onAddCondition);
        restrictionView.setOnApplyRestrictionAction(this::onApplyRestriction);

        // The count view gets no remove action from this controller, unlike the views added
        // through onAddCondition.
        AbstractConditionView countConditionView = new CountConditionView();
        addedConditionViews.put(ConditionType.COUNT, countConditionView);
        restrictionView.addConditionView(countConditionView);
    }

    private void onAddCondition(ConditionType conditionType) {
        if (!addedConditionViews.containsKey(conditionType)) {
            AbstractConditionView conditionView;

            switch (conditionType) {
                case PARTICIPANT_USER_ID:
                    conditionView = new UserIdConditionView();
                    break;
                case CHANNEL_ID:
                    conditionView = new ChannelIdConditionView();
                    break;
                case AUDIO_SAMPLE_TYPE:
                    conditionView = new AudioSampleTypeConditionView();
                    break;
                case COUNT:
                    conditionView = new CountConditionView();
                    break;
                // DATE_TIME reaches this branch, so picking it in the combo box adds nothing.
                default:
                    conditionView = null;
            }

            // No view exists for this condition type
            if (conditionView == null) {
                return;
            }

            // User and channel id views are registered as observers of the matching service
            // managers; the remove action below unregisters them to end that link.
            if (conditionType == ConditionType.PARTICIPANT_USER_ID) {
                Globals.SERVICE.getUserManager().registerUserObserver((UserIdConditionView) conditionView);
            }

            if (conditionType == ConditionType.CHANNEL_ID) {
                Globals.SERVICE.getChannalManager().registerChannelObserver((ChannelIdConditionView) conditionView);
            }

            addedConditionViews.put(conditionType, conditionView);
            restrictionView.addConditionView(conditionView);

            // The lambda captures this exact view and type, so removal undoes the observer
            // registration, the panel entry and the map entry for that one view only.
            conditionView.setOnRemoveAction(() ->
            {
                if (conditionType == ConditionType.PARTICIPANT_USER_ID) {
                    Globals.SERVICE.getUserManager().unregisterUserObserver((UserIdConditionView) conditionView);
                }

                if (conditionType == ConditionType.CHANNEL_ID) {
                    Globals.SERVICE.getChannalManager().unregisterChannelObserver((ChannelIdConditionView) conditionView);
                }

                restrictionView.removeConditionView(conditionView);
                addedConditionViews.remove(conditionType);
            });
        }
    }

    private void onApplyRestriction() {
        // Each added view validates and, if needed, fills a default before any value is read, so
        // the builder sees usable input.
        setDefaultValuesIfNeeded();

        Map<ConditionType, AbstractConditionView> enabledConditionViews = new HashMap<>();
        for (Map.Entry<ConditionType, AbstractConditionView> entry : addedConditionViews.entrySet()) {
            // Only views whose enable box is ticked take part; for example, with user id and count
            // views added but only count ticked, the restriction holds just a count condition.
            if (entry.getValue().getEnableCheckBox().isSelected()) {
                enabledConditionViews.put(entry.getKey(), entry.getValue());
            }
        }

        Restriction<AudioSampleInfo> restriction =
                AudioSampleInfoRestrictionBuilder.buildRestriction(enabledConditionViews);

        // A new restriction is built and handed over on every click of the apply button.
        applyRestrictionAction.accept(restriction);
    }

    private void setDefaultValuesIfNeeded() {
        for (Map.Entry<ConditionType, AbstractConditionView> entry : addedConditionViews.entrySet()) {
            // Runs for every added view, whether or not it is enabled.
            entry.getValue().validateAndSetDefaultValueIfNeeded();
        }
    }

    public void setOnApplyRestrictionAction(Consumer<Restriction<AudioSampleInfo>> applyRestrictionAction) {
        this.applyRestrictionAction = applyRestrictionAction;
    }

    public Node getView() {
        return restrictionView;
    }
}
