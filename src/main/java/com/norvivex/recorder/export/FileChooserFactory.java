/*
 * Builds the save dialog used for exports, starting it in the folder that contains the file named
 * by the bundle key path_servers_json.
 */
package com.norvivex.recorder.export;

import com.norvivex.recorder.Globals;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.stage.FileChooser;

public class FileChooserFactory implements FileChooserAbstractFactory {

    @Override
    public FileChooser getSaveDialog(){
        FileChooser fileChooser = new FileChooser();
        Path currentRelativePath = Paths.get(Globals.VALUES_BUNDLE.getString("path_servers_json"));

        // A relative bundle path is resolved against the working directory before its parent
        // folder is taken.
        String path = currentRelativePath.toAbsolutePath().getParent().toString();
        File defaultDirectory = new File(path);
        fileChooser.setInitialDirectory(defaultDirectory);
        return fileChooser;
    }
}
