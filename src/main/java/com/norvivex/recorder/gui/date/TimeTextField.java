package com.norvivex.recorder.gui.date;

import javafx.scene.control.TextField;

/**
 * Holds a time of day as "HH:mm:ss". A part that is missing or not a number reads as 0.
 */
public class TimeTextField extends TextField {

    public TimeTextField() {
        super("00:00:00");
    }

    public int getHours() {
        return getPart(0);
    }

    public int getMinutes() {
        return getPart(1);
    }

    public int getSeconds() {
        return getPart(2);
    }

    private int getPart(int index) {
        String[] parts = getText().split(":");
        try {
            return index < parts.length ? Integer.parseInt(parts[index].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
