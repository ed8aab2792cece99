/*
 * Hosts a zoomable timeline view in a StackPane built from its own FXML layout, with the instance
 * serving as both root and controller. Two scroll bars, a top header pane and a left scroll pane
 * are kept in step with the central TimelinePanel. Every scroll position is a fraction from 0 to
 * 1. The horizontal bar drives the panel's X offset. The left pane's vertical value drives both
 * the vertical bar and the panel's Y offset, and the vertical bar writes back into the left pane.
 * Wheel input over the panel scrolls vertically, scrolls horizontally with Shift held, and zooms
 * around the cursor with Alt or Ctrl held.
 */
package com.norvivex.recorder.gui.controllers.eventsdata;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.controllers.userdata.tabs.AudioPlayerRow;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class TimelinePanelController extends StackPane implements Initializable {

    private static final Logger LOGGER = Logger.getLogger(TimelinePanelController.class.getName());
    private static final String LAYOUT_USER_DATA_FXML_PATH = "/layout/TimelineData.fxml";
    private boolean dummyFlag;

    @FXML
    private Pane timeLiveViewTop;
    @FXML
    private ScrollPane timeLiveViewLeft;
    @FXML
    private BorderPane centerBorderPane;
    @FXML
    private ScrollBar hScrollBar;
    @FXML
    private ScrollBar vScrollBar;
    @FXML
    private VBox audioPlayer;

    private AudioPlayerRow audioPlayerRow = new AudioPlayerRow();
    private TimelinePanel timelinePanel;
    private volatile double strongHPosition = -1;

    public TimelinePanelController(Server server) {
        dummyFlag = false;

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(LAYOUT_USER_DATA_FXML_PATH));

        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.info(Globals.STRINGS_BUNDLE.getString("logger_message_cannot_find_fxml"));
            throw new RuntimeException(exception);
        }

        // The @FXML fields are only injected by load(), so the panel can be built from the top
        // pane and the left pane's content only after this point.
        this.timelinePanel = new TimelinePanel(timeLiveViewTop, timeLiveViewLeft.getContent());
        centerBorderPane.setCenter(timelinePanel);
        timelinePanel.setOnScroll(e -> timelinePanelOnScroll(e));
        timeLiveViewLeft.setPadding(new Insets(0, 0, 13, 0));
        hScrollBar.setPadding(new Insets(0, 13, 0, 0));

        hScrollBar.valueProperty().addListener((observable, oldValue, newValue) -> timelinePanel.setOffsetX(newValue.doubleValue()));

        timeLiveViewTop.setOnScroll(e -> horzOnScroll(e));

        // Setting the vertical bar here fires its own listener, which writes the same value back
        // to vvalue. JavaFX reports no change for an equal value, so the loop stops after one
        // round.
        timeLiveViewLeft.vvalueProperty().addListener((observable, oldValue, newValue) -> {
            vScrollBar.setValue(newValue.doubleValue());
            timelinePanel.setOffsetY(newValue.doubleValue());
        });

        vScrollBar.valueProperty().addListener((observable, oldValue, newValue) -> timeLiveViewLeft.setVvalue(newValue.doubleValue()));

    }

    public void onVResize() {
        // The bar is offered only when the virtual content is at least as tall as the visible
        // panel. Otherwise its range collapses to 0 and it is hidden.
        if (timelinePanel.getVirtualHeight() >= timelinePanel.getHeight()) {
            vScrollBar.setMax(1);
            vScrollBar.setVisible(true);
        } else {
            vScrollBar.setMax(0);
            vScrollBar.setVisible(false);
        }
    }

    private void horzOnScroll(ScrollEvent event) {
        // Converts pixel delta into a fraction of the virtual width, then clamps to 0..1. With a
        // virtual width of 2000 and deltaX 40, the value grows by 0.02.
        double newValue = Math.max(0, Math.min(1, hScrollBar.getValue() + (1 / timelinePanel.getVirtualWidth()) * event.getDeltaX()));
        hScrollBar.setValue(newValue);
    }

    private void timelinePanelOnScroll(ScrollEvent event) {
        if (event.isShiftDown()) {
            horzOnScroll(event);
            return;
        }

        if (!event.isAltDown() && !event.isControlDown()) {
            // Positive deltaY lowers the value, so the view moves toward the top. While the bar is
            // hidden the position is forced to 0.
            double newValue = Math.max(0, Math.min(1, vScrollBar.getValue() - (1 / timelinePanel.getVirtualHeight()) * event.getDeltaY()));
            if (vScrollBar.isVisible()) {
                vScrollBar.setValue(newValue);
            } else {
                vScrollBar.setValue(0);
            }
            return;
        }

        double newScale;
        double oldScale = timelinePanel.getRealScale();
        // Each wheel step multiplies or divides the scale by 1.2, and the result is clamped to
        // 1..500. For example, 480 × 1.2 = 576 becomes 500.
        if (event.getDeltaY() > 0) {
            newScale = oldScale * 1.2;
        } else {
            newScale = oldScale / 1.2;
        }

        if (newScale < 1) newScale = 1;
        else if (newScale > 500) newScale = 500;

        // Hidden horizontal pixels equal width × (scale − 1), so offset × hidden pixels is the
        // current scroll distance in pixels.
        double oldHSpacePixels = timelinePanel.getWidth() * oldScale - timelinePanel.getWidth();
        double newHSpacePixels = timelinePanel.getWidth() * newScale - timelinePanel.getWidth();

        // Worked case: width 1000, old scale 2, offset 0.5, cursor x 200. Old hidden space is 1000
        // and oldX is 700. relativeX is 350, so at scale 2.4 newX is 840 and new hidden space is
        // 1400. The new value is (840 − 200) / 1400 ≈ 0.457. A floor of 1 on the divisor avoids
        // dividing by zero when the scale is 1.
        double oldX = event.getX() + timelinePanel.getOffsetX() * oldHSpacePixels;
        double relativeX = oldX / oldScale;
        double newX = relativeX * newScale;

        // keep the point under the cursor in place while zooming
        double newHValue = Math.max(0, Math.min(1, (newX - (oldX - timelinePanel.getOffsetX() * oldHSpacePixels)) / (newHSpacePixels < 1 ? 1 : newHSpacePixels)));

        timelinePanel.setRealScale(newScale);
        hScrollBar.setValue(newHValue);
    }

    public AudioPlayerRow getAudioPlayerRow() {
        return audioPlayerRow;
    }

    public TimelinePanel getTimelinePanel() {
        return timelinePanel;
    }

    /**
     * FXMLLoader calls this during load(). When dummyFlag is false, it builds the audio player row
     * and appends it to the audioPlayer box; otherwise it applies the frost effect to the whole
     * panel.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        if (!dummyFlag) {
            Pane audioPlayerPanel = audioPlayerRow.createAudioPlayerRow();
            audioPlayerPanel.setPadding(new Insets(0, 8, 12, 8));
            audioPlayer.getChildren().add(audioPlayerPanel);
        } else {
            setEffect(Globals.FROST_EFFECT);
        }
    }
}
