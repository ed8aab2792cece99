/*
 * Builds a dialog that moves the selected users into a given channel, optionally creating a
 * dynamic channel whose name must pass checkChannelName. The checkbox listener enables the name
 * field and sets the OK state. The text listener revalidates the name on each edit. The result
 * converter returns MAKE_DYNAMIC and the normalised CHANNEL_NAME, or null on cancel.
 */
package norvivex.plugins.dguc.dialogs;

import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import norvivex.model.Channel;
import norvivex.plugins.dguc.DGUCPlugin;
import norvivex.plugins.dguc.components.DGUCDialogTextField;

/**
 * Class to display 'Move users' dialog.
 */
public class UserMoveDialog extends DGUCDialog {

	/**
	 * Header names longer than 50 characters are cut and given "...", so a 70-character name shows
	 * 50 characters plus three dots. targetChannel must be non-null because getName is called on
	 * it directly.
	 */
	private static final int CHANNEL_NAME_MAX_LENGTH = 50;
	
	public UserMoveDialog(Channel targetChannel) {
		setTitle(DGUCPlugin.getResourceByName("move_users"));

		String headerTitleText = DGUCPlugin.getResourceByName("move_selected_users_to_channel");
		String targetChannelName = targetChannel.getName();
		if (targetChannelName.length() > CHANNEL_NAME_MAX_LENGTH) {
			targetChannelName = targetChannelName.substring(0, CHANNEL_NAME_MAX_LENGTH);
			targetChannelName += "...";
		}
		String headerText = String.format("%s \n%s", headerTitleText, targetChannelName);
		setHeaderText(headerText);

		ButtonType okButtonType = new ButtonType(DGUCPlugin.getResourceByName("move"), ButtonBar.ButtonData.OK_DONE);
		getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

		TextField channelTextField = new DGUCDialogTextField();
		channelTextField.setDisable(true);  // Disable by default.
		channelTextField.setPrefWidth(250);
		channelTextField.setPromptText(DGUCPlugin.getResourceByName("channel_name"));
		channelTextField.getStyleClass().add("dgcu-textfield");
		CheckBox dynamicChannelChekBox = new CheckBox(DGUCPlugin.getResourceByName("make_dynamic_channel"));
		dynamicChannelChekBox.getStyleClass().add("dgcu-checkbox");

		// Enable/Disable name input textField logic.
		dynamicChannelChekBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			channelTextField.setDisable(!dynamicChannelChekBox.isSelected());
			// The error label shows whenever the box is ticked, before the text is checked.
			// Unticking hides it and re-enables OK.
			errorLabel.setVisible(dynamicChannelChekBox.isSelected());
			getDialogPane().lookupButton(okButtonType).setDisable(observable.getValue());
			if (observable.getValue())  // Revalidate channel name if 'make dynamic channel' is checked.
				checkChannelName(channelTextField.getText(), okButtonType);
		});

		// Name validation logic.
		channelTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			// Every edit revalidates, so OK stays enabled only while the current name is non-blank
			// and free of the listed symbols.
			checkChannelName(observable.getValue(), okButtonType);
		});

		VBox vBox = new VBox(6, dynamicChannelChekBox, channelTextField, errorLabel);
		vBox.setPadding(new Insets(20.0f, 150.0f, 10.0f, 10.0f));  // top, right, bottom, left.
		getDialogPane().setContent(vBox);

	 // Convert the result to a Hashmap when the ok button is clicked.
	    setResultConverter(dialogButton -> {
	        if (dialogButton == okButtonType) {
	        	Map<DialogKeys, String> map = new HashMap<>();
	        	map.put(DialogKeys.MAKE_DYNAMIC, String.valueOf(dynamicChannelChekBox.isSelected()));
	        	// The name is trimmed and whitespace runs are collapsed, so " team  one " becomes
	        	// "team one". The name is sent even when MAKE_DYNAMIC is false.
	        	map.put(DialogKeys.CHANNEL_NAME, channelTextField.getText().trim().replaceAll("\\s+", " "));
	            return map;
	        }
	        return null;
	    });
	}
}
