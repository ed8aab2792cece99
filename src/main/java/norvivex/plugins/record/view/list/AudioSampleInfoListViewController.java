/*
 * Keeps the audio sample table filled with the infos allowed by the current restriction, shown
 * sorted by start timestamp. start loads the matching infos from the service and then subscribes
 * for new ones; stop unsubscribes and empties the list. Each created info is checked against the
 * restriction on the JavaFX thread, appended, and then the oldest entries over the restriction's
 * count are dropped. Setting a restriction replaces the previous one and reloads from the service.
 */
package norvivex.plugins.record.view.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.Node;

import norvivex.dc.common.restriction.DefaultRestriction;
import norvivex.dc.common.restriction.LogicType;
import norvivex.dc.common.restriction.Restriction;
import norvivex.dc.common.restriction.condition.Condition;
import norvivex.plugins.record.audio.info.AudioSampleInfo;
import norvivex.plugins.record.audio.info.AudioSampleInfoService;
import norvivex.plugins.record.audio.info.AudioSampleInfoServiceListener;
import norvivex.plugins.record.restriction.CountCondition;

public class AudioSampleInfoListViewController implements AudioSampleInfoServiceListener {

    /**
     * Row limit for the default restriction, and the fallback when a restriction has no count
     * condition.
     */
    private static final int DEFAULT_COUNT = 100;

    private final AudioSampleInfoListView audioSampleInfoListView;
    private final ObservableList<AudioSampleInfo> audioSampleInfoList;
    private final AudioSampleInfoService audioSampleInfoService;

    private Restriction<AudioSampleInfo> restriction;

    public AudioSampleInfoListViewController(AudioSampleInfoService audioSampleInfoService) {
        audioSampleInfoListView = new AudioSampleInfoListView();
        audioSampleInfoList = FXCollections.observableArrayList();
        restriction = buildDefaultRestriction();

        this.audioSampleInfoService = audioSampleInfoService;

        AudioSampleInfoComparator comparator = new AudioSampleInfoComparator();
        // The table sees a sorted wrapper over the backing list, so rows appear by start timestamp
        // whatever order they arrive in; all edits go to the backing list.
        SortedList<AudioSampleInfo> sortedAudioSampleInfoList = new SortedList<>(audioSampleInfoList, comparator);
        audioSampleInfoListView.setItems(sortedAudioSampleInfoList);
    }

    public void start() {
        reloadList();

        audioSampleInfoService.addListener(this);
    }

    public void stop() {
        audioSampleInfoService.removeListener(this);

        audioSampleInfoList.clear();
    }

    @Override
    public void onAudioSampleInfoCreated(AudioSampleInfo audioSampleInfo) {
        // The list backs a visible table, so the check and change are deferred to the JavaFX
        // application thread.
        Platform.runLater(() -> {
            // The restriction is read when the deferred task runs, not when the event arrives.
            if (restriction.isValid(audioSampleInfo)) {
                audioSampleInfoList.add(audioSampleInfo);
                truncateAudioSampleInfoList();
            }
        });
    }

    private void reloadList() {
        audioSampleInfoList.clear();
        audioSampleInfoList.addAll(audioSampleInfoService.get(restriction));
        audioSampleInfoListView.checkScrollPosition();
    }

    private Restriction<AudioSampleInfo> buildDefaultRestriction() {
        Condition<AudioSampleInfo> countCondition = new CountCondition(DEFAULT_COUNT);
        return new DefaultRestriction<>(Collections.singletonList(countCondition), LogicType.AND);
    }

    private int getMaxRestrictionCount() {
        CountCondition countCondition = (CountCondition) restriction.getConditions()
            .stream()
            .filter(condition -> condition instanceof CountCondition)
            .findFirst()
            .orElse(null);
        // The limit is parsed from the condition's string value; without a count condition, 100 is
        // used.
        return countCondition != null ? Integer.valueOf(countCondition.getStringValue()) : DEFAULT_COUNT;
    }

    private void truncateAudioSampleInfoList() {
        int maxCount = getMaxRestrictionCount();
        // Removes from the front of the backing list, which is in insertion order, not sorted
        // order; with a limit of 100 and 101 entries, countToRemove is 1 and the first entry added
        // goes.
        int countToRemove = audioSampleInfoList.size() - maxCount;
        if (countToRemove > 0) {
            // Copied first because the sublist is a live view of the list being modified.
            List<AudioSampleInfo> elementsToRemove = new ArrayList<>(audioSampleInfoList.subList(0, countToRemove));
            audioSampleInfoList.removeAll(elementsToRemove);
        }
    }

    public Node getView() {
        return audioSampleInfoListView;
    }

    public void setRestriction(Restriction<AudioSampleInfo> restriction) {
        this.restriction = restriction;
        // Reloads at once from the service, dropping rows gathered under the previous restriction.
        reloadList();
    }
}
