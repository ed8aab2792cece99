package com.norvivex.recorder.gui.controllers.eventsdata;

import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.controllers.onmap.OnmapPanelController;

import javafx.animation.PauseTransition;
import javafx.geometry.Orientation;
import javafx.scene.control.SplitPane;
import javafx.util.Duration;

/**
 * The "By events" view: the map of an event's participants above the timeline, each shown by its
 * toggle. The map is built the first time it is shown.
 */
public class TimelineMapPanelController extends SplitPane {

    private final Server server;
    private final TimelinePanelController timelinePanelController;
    private OnmapPanelController onmapPanelController;

    /**
     * Events arrive in several batches, so the timeline is redrawn once they have stopped coming
     * for a moment.
     */
    private final PauseTransition updateDelay = new PauseTransition(Duration.millis(300));

    public TimelineMapPanelController(Server server) {
        this.server = server;
        setOrientation(Orientation.VERTICAL);
        timelinePanelController = new TimelinePanelController(server);
        getItems().add(timelinePanelController);

        getTimelinePanel().heightProperty().addListener(o -> timelinePanelController.onVResize());
        updateDelay.setOnFinished(event -> {
            getTimelinePanel().updateModel();
            timelinePanelController.onVResize();
        });
    }

    public void setTimelineVisible(boolean visible) {
        getItems().remove(timelinePanelController);
        if (visible) {
            getItems().add(timelinePanelController);
        }
    }

    /**
     * The map goes first, so OnmapPanel sees it at index 0 while it is shown.
     */
    public void setMapVisible(boolean visible) {
        if (onmapPanelController == null) {
            onmapPanelController = new OnmapPanelController(server);
        }
        getItems().remove(onmapPanelController);
        if (visible) {
            getItems().add(0, onmapPanelController);
            onmapPanelController.getOnmapPanel().newViewLayer(getTimelinePanel().getSelectedRow());
        }
    }

    public void updateModelAfterDelay() {
        updateDelay.playFromStart();
    }

    public TimelinePanelController getTimelinePanelController() {
        return timelinePanelController;
    }

    public TimelinePanel getTimelinePanel() {
        return timelinePanelController.getTimelinePanel();
    }

    /**
     * Null until the map has been shown once.
     */
    public OnmapPanelController getOnmapPanelController() {
        return onmapPanelController;
    }
}
