/*
 * A JavaFX button built in one call with its label, action handler, hand cursor and starting
 * enabled state.
 */
package norvivex.plugins.dguc.components;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.control.Button;

public class DGUCButton extends Button {
	public DGUCButton(String label, EventHandler<ActionEvent> buttonHandler, boolean enabled) {
		super(label);
		setCursor(Cursor.HAND);
		setOnAction(buttonHandler);
		setDisable(!enabled);
	}
}
