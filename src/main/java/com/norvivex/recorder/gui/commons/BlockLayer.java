/*
 * Draws an overlay that covers the content beneath it with a frosted region and shows a message, a
 * progress bar and, when a cancel action is given, a Cancel button. The region is added before the
 * content box, so the box is drawn on top of it. Progress updates may come from any thread,
 * because setProgress hands them to the JavaFX application thread.
 */
package com.norvivex.recorder.gui.commons;

import com.norvivex.recorder.Globals;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class BlockLayer extends StackPane {
    private static final String ID = "block-layer";
    private static final String BLOCK_REGION_STYLE_CLASS = "block-region";
    private static final String CONTENT_BOX_STYLE_CLASS = "content-box";
    private static final String PROGRESS_PROGRESS_BAR_STYLE_CLASS = "progress-bar";

    private ProgressBar progressBar;

    public BlockLayer(String text) {
        this(text, null);
    }

    public BlockLayer(String text, Runnable onCancel) {
        getStylesheets().add(getClass().getResource("/style/BlockLayer.css").toExternalForm());
        setId(ID);

        final Region blockRegion = new Region();
        blockRegion.getStyleClass().add(BLOCK_REGION_STYLE_CLASS);
        blockRegion.setEffect(Globals.FROST_EFFECT);

        final ProgressIndicator progressIndicator = new ProgressIndicator();
        progressIndicator.setProgress(-1);

        final Label textLabel = new Label(text);
        textLabel.setWrapText(true);

        progressBar = new ProgressBar();
        progressBar.getStyleClass().add(PROGRESS_PROGRESS_BAR_STYLE_CLASS);
        HBox.setHgrow(progressBar, Priority.ALWAYS);

        final VBox contentBox = new VBox(textLabel, progressBar);
        contentBox.getStyleClass().add(CONTENT_BOX_STYLE_CLASS);

        // The Cancel button exists only when a cancel action is supplied, so the one-argument
        // constructor, which passes null, gets none.
        if (onCancel != null) {
            final Button cancel = new Button("Cancel");
            cancel.setOnAction(evt -> {
                if (onCancel != null) {
                    onCancel.run();
                }
            });
            contentBox.getChildren().add(cancel);
        }

        getChildren().addAll(blockRegion, contentBox);
    }

    public void setProgress(double value) {
        // The update is queued with Platform.runLater so that a background task can report
        // progress. Values follow ProgressBar's scale of 0 to 1, and negative values mean
        // indeterminate.
        Platform.runLater(() -> {
            progressBar.setProgress(value);
        });
    }
}
