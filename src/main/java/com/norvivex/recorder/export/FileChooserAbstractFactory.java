package com.norvivex.recorder.export;

import javafx.stage.FileChooser;

public interface FileChooserAbstractFactory {
    FileChooser getSaveDialog();
}
