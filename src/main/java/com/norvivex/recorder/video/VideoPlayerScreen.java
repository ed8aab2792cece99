package com.norvivex.recorder.video;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.gui.controllers.userdata.tabs.AudioPlayerRow;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import norvivex.plugins.record.audio.sample.AudioSample;
import norvivex.plugins.video_call.view.VideoComponent;

/**
 * Window playing a video call record: one video tile per ssrc above a player row of its own,
 * which takes over the track of the row that opened it. Clicking a tile plays that ssrc's audio.
 */
public class VideoPlayerScreen extends VBox {

    private final AudioPlayerRow player = new AudioPlayerRow();
    private final VideoPlayerManager manager;
    private final FlowPane contentPane = new FlowPane(20, 10);
    private final Map<Long, VideoComponent> videoComponents = new HashMap<>();
    private final Stage stage = new Stage();
    private AudioSample audioSample;

    public VideoPlayerScreen(AudioPlayerRow audioPlayerRow) {
        manager = new VideoPlayerManager(this, player.getAudioEngine(), this::onTimePlayed);

        setPadding(new Insets(20));
        contentPane.setAlignment(Pos.CENTER);
        VBox.setVgrow(contentPane, Priority.ALWAYS);
        getChildren().addAll(contentPane, player.createAudioPlayerRow());

        stage.setTitle(Globals.APP_NAME);
        stage.getIcons().add(Globals.MAIN_ICON);
        stage.setScene(new Scene(this, 800, 600));
        // The row that opened this window is disabled while it plays here.
        stage.setOnHidden(event -> {
            stopPlay(false);
            audioPlayerRow.setDisable(false);
        });
    }

    public void initTrack(AudioPlayerRow audioPlayerRow) {
        if (audioPlayerRow != player) {
            player.clone(audioPlayerRow);
        }
        contentPane.getChildren().clear();
        videoComponents.clear();
    }

    public void startPlaying(PlayDataProvider dataProvider) {
        audioSample = dataProvider.getAudioSample();
        audioSample.setOnChange(
                () -> onTimePlayed(manager.getActualPlayingTime(), manager.getTotalTrackLength()));
        Platform.runLater(() -> {
            player.setPlayerStateIsPlaying();
            stage.show();
        });
        manager.startPlay(dataProvider);
    }

    public void stopPlay(boolean pause) {
        manager.stopPlay(pause);
    }

    /**
     * The first frame of an ssrc adds its tile.
     */
    public void pushVideoStream(long ssrc, BufferedImage image) {
        Platform.runLater(() -> {
            VideoComponent component = videoComponents.get(ssrc);
            if (component == null) {
                component = new VideoComponent();
                component.setOnMouseClicked(event -> onSelectionChanged(ssrc));
                videoComponents.put(ssrc, component);
                contentPane.getChildren().add(component);
            }
            component.pushVideoStream(image);
        });
    }

    private void onSelectionChanged(long ssrc) {
        videoComponents.forEach((key, component) -> component.select(key == ssrc));
        manager.onSelectionChanged(ssrc);
    }

    private void onTimePlayed(long time, long total) {
        if (audioSample != null) {
            player.onTrackPositionChangeOnVideo(audioSample,
                    total > 0 ? Math.min(1.0, Math.max(0.0, (double) time / total)) : 0.0, total);
        }
    }
}
