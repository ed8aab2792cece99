/*
 * A text field whose paste reads plain text from the AWT system clipboard and puts it in place of
 * the current selection. It falls back to the standard JavaFX paste when no string is available or
 * the read fails.
 */
package norvivex.plugins.dguc.components;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javafx.scene.control.TextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.dc.common.ExceptionUtils;

public class DGUCDialogTextField extends TextField {
	
	private static final Logger logger = LogManager.getLogger(DGUCDialogTextField.class.getName());
	
	@Override
	public void paste() {
		try {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			if (clipboard != null) {
				boolean stringFlavorAvailable = clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor);
				if (stringFlavorAvailable) {
					replaceSelection(clipboard.getData(DataFlavor.stringFlavor).toString());
					return;
				}
			}
		} catch (UnsupportedFlavorException | IOException e) {
			logger.error(String.format("Cannot paste from clipboard: %s", ExceptionUtils.buildStackTrace(e)));
		}
		// Reached when the clipboard is null, holds no string, or the read threw, in which case
		// the error has already been logged.
		super.paste();
	}
}
