package com.norvivex.recorder.gui;

import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;

/**
 * Builds the text and icon buttons of the recorder screens; the id picks their style in the CSS.
 */
public class ButtonFactory {

    public Button createFloatButton(String text, String id) {
        Button button = new Button(text);
        button.setId(id);
        button.setCursor(Cursor.HAND);
        return button;
    }

    public static Button createSVGButton(String svg, String id, Color color) {
        SVGPath icon = new SVGPath();
        icon.setContent(svg);
        icon.setFill(color);

        Button button = new Button();
        button.setGraphic(icon);
        button.setId(id);
        button.setCursor(Cursor.HAND);
        return button;
    }
}
