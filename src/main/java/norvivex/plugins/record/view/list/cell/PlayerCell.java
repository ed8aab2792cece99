/*
 * Gives each table row play, stop and pause controls and a progress bar for a recorded audio
 * sample, sending button clicks to the record plugin under the row's sample name. The cell
 * registers itself with the plugin as the player listener for the sample it shows. As a Consumer
 * it receives sample updates that drive the progress bar on the FX application thread. The
 * audioSampleInfo field is shared state: updateItem rebinds it on every reuse, the button handlers
 * act on it, and accept compares against it to decide whether an update still belongs to this
 * cell.
 */
package norvivex.plugins.record.view.list.cell;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;

import norvivex.Globals;
import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.record.audio.info.AudioSampleInfo;
import norvivex.plugins.record.audio.sample.AudioSample;

public class PlayerCell extends TableCell<AudioSampleInfo, AudioSampleInfo> implements Consumer<AudioSample> {

    private static final String PLAY_BUTTON_SVG = "M 8 14.5L 14 10L 8 5.5L 8 14.5ZM 10 0C 4.48 0 0 4.48 0 10C 0 15.52 4.48 20 10 20C 15.52 20 20 15.52 20 10C 20 4.48 15.52 0 10 0ZM 10 18C 5.59 18 2 14.41 2 10C 2 5.59 5.59 2 10 2C 14.41 2 18 5.59 18 10C 18 14.41 14.41 18 10 18Z";
    private static final String STOP_BUTTON_SVG = "M 0 10C 0 4.47998 4.47998 0 10 0C 15.52 0 20 4.47998 20 10C 20 15.52 15.52 20 10 20C 4.47998 20 0 15.52 0 10ZM 2 10C 2 14.41 5.59009 18 10 18C 14.4099 18 18 14.41 18 10C 18 5.58997 14.4099 2 10 2C 5.59009 2 2 5.58997 2 10ZM 14 6L 6 6L 6 14L 14 14L 14 6Z";
    private static final String PAUSE_BUTTON_SVG = "M 7 14L 9 14L 9 6L 7 6L 7 14ZM 10 0C 4.48 0 0 4.48 0 10C 0 15.52 4.48 20 10 20C 15.52 20 20 15.52 20 10C 20 4.48 15.52 0 10 0ZM 10 18C 5.59 18 2 14.41 2 10C 2 5.59 5.59 2 10 2C 14.41 2 18 5.59 18 10C 18 14.41 14.41 18 10 18ZM 11 14L 13 14L 13 6L 11 6L 11 14Z";

    // UI resources
    private final VBox box;
    private final HBox controlBox;
    private final ProgressBar progressBar;

    /**
     * Sample bound by the last updateItem call, or null; the listener registration is keyed by
     * this field's name.
     */
    private AudioSampleInfo audioSampleInfo;

    public PlayerCell() {

        // set up play/stop/pause buttons
        SVGPath playButton = new SVGPath();
        playButton.setContent(PLAY_BUTTON_SVG);
        playButton.getStyleClass().add("svg-button");
        playButton.setFill(Color.web("#CACACA"));
        playButton.setOnMouseClicked(event -> onPlayButtonAction());
        // With picking on bounds, a click anywhere in the icon's bounding box counts, not only on
        // the filled path.
        playButton.setPickOnBounds(true);

        SVGPath stopButton = new SVGPath();
        stopButton.setContent(STOP_BUTTON_SVG);
        stopButton.getStyleClass().add("svg-button");
        stopButton.setFill(Color.web("#CACACA"));
        stopButton.setOnMouseClicked(event -> onStopButtonAction());
        stopButton.setPickOnBounds(true);

        SVGPath pauseButton = new SVGPath();
        pauseButton.setContent(PAUSE_BUTTON_SVG);
        pauseButton.getStyleClass().add("svg-button");
        pauseButton.setFill(Color.web("#CACACA"));
        pauseButton.setOnMouseClicked(event -> onPauseButtonAction());
        pauseButton.setPickOnBounds(true);

        // set up progress bar with box
        progressBar = new ProgressBar();
        progressBar.getStyleClass().add("progress-bar");
        progressBar.setProgress(0);

        HBox progressBarBox = new HBox(progressBar);
        progressBarBox.getStyleClass().add("progress-bar-box");

        // set up control box
        controlBox = new HBox(5, playButton, stopButton, pauseButton, progressBarBox);
        controlBox.getStyleClass().add("control-box");

        // set up cell box
        box = new VBox(controlBox);
        box.getStyleClass().add("cell-box");
        VBox.setVgrow(box, Priority.ALWAYS);
        HBox.setHgrow(box, Priority.ALWAYS);

        VBox.setVgrow(this, Priority.ALWAYS);
        HBox.setHgrow(this, Priority.ALWAYS);
    }

    @Override
    public void updateItem(AudioSampleInfo audioSampleInfo, boolean empty) {
        super.updateItem(audioSampleInfo, empty);

        // remove previous player listener
        RecordPlugin recordPlugin = Globals.SERVICE.getPluginManager().getPlugin(RecordPlugin.class);
        if(this.audioSampleInfo != null) {

            recordPlugin.removePlayerServiceListener(this.audioSampleInfo.getName());
        }
        // set new player listener
        this.audioSampleInfo = audioSampleInfo;

        if (!empty && audioSampleInfo != null) {

            // A listener is added only for a non-empty row, so an empty cell registers none.
            recordPlugin.addPlayerServiceListener(audioSampleInfo.getName(), this);

            setGraphic(box);
        } else {

            setGraphic(null);
            setText("");
        }
    }

    // -------------------------------------------------------------------------
    // Consumer <AudioSample>

    @Override
    public void accept(AudioSample audioSample) {

        // Updates are passed to the FX application thread before the progress bar is touched.
        // Updates for a row this cell no longer shows are dropped.
        AudioSampleInfo owner = audioSampleInfo;
        Platform.runLater(() -> {
            // The identity check is against the value captured when accept ran. If the cell is
            // rebound in between, even to an equal object, the update is discarded.
            if(owner == audioSampleInfo) {
                updateProgressBar(audioSample);
            }
        });
    }

    private void updateProgressBar(AudioSample audioSample) {

        if(audioSample != null) {

            // Multiplying by 1d makes the division floating point, so a position of 250 over a
            // length of 1000 gives 0.25 instead of integer 0. ProgressBar expects a value from 0
            // to 1.
            progressBar.setProgress(audioSample.getPlayPositon() * 1d / audioSample.getAudioLen());

        } else {

            progressBar.setProgress(0);
        }
    }

    // -------------------------------------------------------------------------
    // player action handlers

    private void onPlayButtonAction() {

        // Each handler returns without calling the plugin when no sample is bound. The plugin is
        // fetched again on every click rather than held by the cell.
        if(audioSampleInfo == null) {

            return;
        }

        RecordPlugin recordPlugin = Globals.SERVICE.getPluginManager().getPlugin(RecordPlugin.class);
        recordPlugin.playAudioSample(audioSampleInfo.getName());
    }

    private void onStopButtonAction() {

        if(audioSampleInfo == null) {

            return;
        }

        RecordPlugin recordPlugin = Globals.SERVICE.getPluginManager().getPlugin(RecordPlugin.class);
        recordPlugin.stopAudioSample(audioSampleInfo.getName());
        // Stop resets the bar at once rather than waiting for a listener update; pause leaves the
        // bar where it is.
        progressBar.setProgress(0);
    }

    private void onPauseButtonAction() {

        if(audioSampleInfo == null) {

            return;
        }

        RecordPlugin recordPlugin = Globals.SERVICE.getPluginManager().getPlugin(RecordPlugin.class);
        recordPlugin.pauseAudioSample(audioSampleInfo.getName());
    }
}
