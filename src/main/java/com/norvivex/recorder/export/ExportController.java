/*
 * Wraps a save dialog obtained from FileChooserFactory, letting callers set its title and initial
 * file name and then show it over a window. showSaveDialog returns the chosen File, or null when
 * the dialog is cancelled.
 */
package com.norvivex.recorder.export;

import java.io.File;

import javafx.stage.FileChooser;
import javafx.stage.Window;

public class ExportController {
    private FileChooser fileChooserSave;


    public ExportController() { 
        FileChooserAbstractFactory fileChooserAbstractFactory = new FileChooserFactory();
        this.fileChooserSave = fileChooserAbstractFactory.getSaveDialog();
    }


    public File showSaveDialog(Window window) {
        return fileChooserSave.showSaveDialog(window);
    }

    public void setTitle(String title) {
        this.fileChooserSave.setTitle(title);
    }

    /**
     * Besides the name, this appends a CSV extension filter to the chooser's filter list.
     */
    public void setFileName(String name) {
        this.fileChooserSave.setInitialFileName(name);
        this.fileChooserSave.getExtensionFilters().add(
            new FileChooser.ExtensionFilter("CSV file (*.csv)", "*.csv"));
    }
}
