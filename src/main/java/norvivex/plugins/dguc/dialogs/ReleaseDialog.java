/*
 * Builds a dialog for releasing one channel. The user either ticks a checkbox to return to the
 * previous channel or picks a parent from the other channels in channelMap. A binding disables the
 * combo box while the checkbox is ticked. The result converter returns either DEFAULT_CHANNEL or
 * PARENT_CHANNEL in the map, never both, or null on cancel.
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
import javafx.scene.control.TreeItem;
import javafx.scene.layout.VBox;

import norvivex.model.Channel;
import norvivex.plugins.dguc.DGUCPlugin;

/**
 * Class to display 'Release channel' dialog.
 */
public class ReleaseDialog extends DGUCDialog {

	public ReleaseDialog(Channel channel, HashMap<Integer, TreeItem<Channel>> channelMap) {
		setTitle(DGUCPlugin.getResourceByName("release_channel"));
		setHeaderText(String.format("%s \n%s", DGUCPlugin.getResourceByName("release_selected_channel"), channel.getName()));
		
		ButtonType okButtonType = new ButtonType(DGUCPlugin.getResourceByName("release_channel"), ButtonBar.ButtonData.OK_DONE);
		getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);
		
		// Parent channels list.
		ObservableList<Channel> channels = FXCollections.observableArrayList();
		channelMap.values().forEach(treeItem -> {
			// Leaves out the channel being released, matched by id, so it cannot be picked as its
			// own parent. The remaining channels keep the HashMap's iteration order.
			if (treeItem.getValue().getId() != channel.getId()) {
				channels.add(treeItem.getValue());
			}
		});

		// Checkbox to move user to the previous channel.
		CheckBox defaultChannelCheckBox = new CheckBox(DGUCPlugin.getResourceByName("move_to_previous_channel"));
		
		// List of parent channels.
		ComboBox<Channel> parentChannelComboBox = new ComboBox<>();
		parentChannelComboBox.setPrefWidth(250);
		parentChannelComboBox.setItems(channels);
		parentChannelComboBox.getSelectionModel().select(0);
		// The binding keeps the combo box disabled exactly while the checkbox is ticked, with no
		// listener needed.
		parentChannelComboBox.disableProperty().bind(defaultChannelCheckBox.selectedProperty());

		// Create view.
		VBox vBox = new VBox(6, new Label(DGUCPlugin.getResourceByName("parent_channel")), defaultChannelCheckBox, parentChannelComboBox);
		vBox.setPadding(new Insets(20.0f, 150.0f, 10.0f, 10.0f));  // top, right, bottom, left.
		getDialogPane().setContent(vBox);

		// Convert the result to a Hashmap when the ok button is clicked.
		setResultConverter(dialogButton -> {
			if (dialogButton == okButtonType) {
				Map<DialogKeys, String> map = new HashMap<>();
				// Falls back to an empty DEFAULT_CHANNEL when no parent is selected, for example
				// when the released channel was the only entry in channelMap.
				if (defaultChannelCheckBox.isSelected()
						|| parentChannelComboBox.getSelectionModel().getSelectedItem() == null) {  // Default parent is empty by default.
					map.put(DialogKeys.DEFAULT_CHANNEL, "");
				} else {  // Get selected parent.
					int channelId = parentChannelComboBox.getSelectionModel().getSelectedItem().getId();
					map.put(DialogKeys.PARENT_CHANNEL, String.valueOf(channelId));
				}
	            return map;
			}
			return null;
	    });
	}
}
