/*
 * Builds a dialog that either merges the selected channels under a parent chosen from a combo box,
 * when no target channel is given, or moves them into the given target channel. Either way the
 * user can ask for a new dynamic channel, whose name is checked as it is typed. The checkbox and
 * text listeners drive the inherited errorLabel and the OK button through checkChannelName. The
 * result converter packs the choices into a DialogKeys map, or returns null on cancel.
 */
package norvivex.plugins.dguc.dialogs;

import java.util.HashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.VBox;

import norvivex.model.Channel;
import norvivex.plugins.dguc.DGUCPlugin;
import norvivex.plugins.dguc.components.DGUCDialogTextField;

/**
 * Class to display 'Merge channels' dialog.
 */
public class ChannelMergeDialog extends DGUCDialog {

	/**
	 * Header names longer than this are cut to 50 characters and given "...", so a 60-character
	 * name shows its first 50 characters plus three dots.
	 */
	private static final int CHANNEL_NAME_MAX_LENGTH = 50;
	
	public ChannelMergeDialog(Channel targetChannel, HashMap<Integer, TreeItem<Channel>> channelMap) {
		setTitle(DGUCPlugin.getResourceByName(targetChannel == null ? "merge_channels" : "move_channels"));
		
		String headerText;
		if (targetChannel != null) {
			String targetChannelName = targetChannel.getName();
			if (targetChannelName.length() > CHANNEL_NAME_MAX_LENGTH) {
				targetChannelName = targetChannelName.substring(0, CHANNEL_NAME_MAX_LENGTH);
				targetChannelName += "...";
			}
			headerText = String.format("%s \n%s", DGUCPlugin.getResourceByName("move_selected_channels_to"), targetChannelName);
		} else {
			headerText = DGUCPlugin.getResourceByName("merge_selected_channels");
		}
		setHeaderText(headerText);
		
		ButtonType okButtonType = new ButtonType(DGUCPlugin.getResourceByName(targetChannel == null ? "merge" : "move"), ButtonBar.ButtonData.OK_DONE);
		getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);
		
		ComboBox<Channel> parentChannelComboBox = new ComboBox<>();
		parentChannelComboBox.setPrefWidth(250);
		CheckBox dynamicChannelCheckBox = new CheckBox(DGUCPlugin.getResourceByName("make_dynamic_channel"));
		TextField channelTextField = new DGUCDialogTextField();
		channelTextField.setPromptText(DGUCPlugin.getResourceByName("channel_name"));
		channelTextField.setPrefWidth(250);
		channelTextField.setDisable(true);  // Disable by default.
		channelTextField.getStyleClass().add("dgcu-textfield");

		// Dialog layout.
		VBox vbox = new VBox(6, dynamicChannelCheckBox, channelTextField, errorLabel);
		vbox.setPadding(new Insets(20.0f, 150.0f, 10.0f, 10.0f));  // top, right, bottom, left.

		// Enable/Disable name input textField logic.
		dynamicChannelCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			channelTextField.setDisable(!dynamicChannelCheckBox.isSelected());
			errorLabel.setVisible(dynamicChannelCheckBox.isSelected());
			// Ticking disables OK until checkChannelName re-enables it for a valid name. Unticking
			// re-enables OK whatever the text holds.
			getDialogPane().lookupButton(okButtonType).setDisable(observable.getValue());
			// Revalidate channel name if 'make dynamic channel' is checked.
			if (observable.getValue())
				checkChannelName(channelTextField.getText(), okButtonType);
		});

		// Name validation logic.
		channelTextField.textProperty().addListener((observable, oldValue, newValue) -> 
			checkChannelName(observable.getValue(), okButtonType)
		);

		// Add parent channels list to the dialog.
		if (targetChannel == null) {
			vbox.getChildren().add(0, new Label(DGUCPlugin.getResourceByName("parent_channel")));
			vbox.getChildren().add(1, parentChannelComboBox);
			ObservableList<Channel> cl = FXCollections.observableArrayList();
			// The parent list follows the iteration order of the HashMap values, not any tree
			// order.
			channelMap.values().forEach(ti -> cl.add(ti.getValue()));
			parentChannelComboBox.setItems(cl);
			// Preselects the first channel so that OK yields a parent id without the user having
			// to choose one.
			parentChannelComboBox.getSelectionModel().select(0);
		}
		getDialogPane().setContent(vbox);

		// Convert the result to a Hashmap when the ok button is clicked.
		setResultConverter(dialogButton -> {
			if (dialogButton == okButtonType) {
				// In move mode the parent id is an empty string. In merge mode it is the selected
				// channel's id as text.
				String parentChannelId = targetChannel == null ? 
						String.valueOf(parentChannelComboBox.getSelectionModel().getSelectedItem().getId()) : "";
				Map<DialogKeys, String> map = new HashMap<>();
				map.put(DialogKeys.PARENT_CHANNEL, parentChannelId);
				map.put(DialogKeys.MAKE_DYNAMIC, String.valueOf(dynamicChannelCheckBox.isSelected()));
				// Trims the name and collapses runs of whitespace, so "  a   b " becomes "a b".
				// The name is included even when the checkbox is unticked.
				map.put(DialogKeys.CHANNEL_NAME, channelTextField.getText().trim().replaceAll("\\s+", " "));
				return map;
			}
			// Any other button, such as Cancel, gives a null result, which showAndWait reports as
			// an empty Optional.
			return null;
		});
	}
	
}
