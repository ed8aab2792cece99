/*
 * Builds a top-right-aligned horizontal bar holding an icon button and a text label that share one
 * tooltip and run the same export action. The constructor sets no click handlers, so clicks do
 * nothing until setExportAction is called. disableExportButtons then turns both controls off or on
 * together. The icon path, tooltip and label text all come from Globals.STRINGS_BUNDLE.
 */
package com.norvivex.recorder.export;

import com.norvivex.recorder.Globals;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Background;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;

public class ExportHView extends HBox {
    private Button exportButton;
    private Label exportLabel;

    public ExportHView() {
        
        var iconSVG = new SVGPath();
        var svg = Globals.STRINGS_BUNDLE.getString("download_svg");
        // Makes clicks anywhere inside the icon's bounding box count as hits, not only clicks on
        // the drawn shape.
        iconSVG.setPickOnBounds(true);
        iconSVG.setFill(Color.WHITE);
        iconSVG.setContent(svg);

        var tiltExport = new Tooltip(Globals.STRINGS_BUNDLE.getString("download_hint"));

        exportButton = new Button();
        exportButton.setPrefSize(19, 19); 
        exportButton.setPadding(new Insets(0, 10, 0, 30));
        exportButton.setGraphic(iconSVG);
        exportButton.setBackground(Background.EMPTY);
        exportButton.setTooltip(tiltExport);
        exportButton.setCursor(Cursor.HAND);
        exportButton.setAlignment(Pos.TOP_RIGHT);

        exportLabel = new Label(Globals.STRINGS_BUNDLE.getString("download_button"));
        exportLabel.getStyleClass().addAll("onFilterText", "downloadLabel");
        exportLabel.setTooltip(tiltExport);
        exportLabel.setCursor(Cursor.HAND);
        exportLabel.setAlignment(Pos.TOP_RIGHT);

        setStyle("-fx-alignment: top-right; -fx-padding: 5 5 0 0;");
        setAlignment(Pos.TOP_RIGHT);
        // Lets clicks on the bar's empty area pass through to nodes behind it, while its children
        // still receive their own clicks.
        setPickOnBounds(false);
        getChildren().addAll(exportButton, exportLabel);
    }

    /**
     * Replaces any earlier handlers on both controls. The button fires on its action event, from
     * either the mouse or the keyboard, while the label reacts only to mouse clicks.
     */
    public void setExportAction(Runnable exportFunction) {
        exportButton.setOnAction((event) -> exportFunction.run());
        exportLabel.setOnMouseClicked((event) -> exportFunction.run()); 
    }

    public void disableExportButtons(boolean disable) {
        exportButton.setDisable(disable);
        exportLabel.setDisable(disable);
    }
}
