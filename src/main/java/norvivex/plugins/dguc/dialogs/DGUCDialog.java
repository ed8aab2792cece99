/*
 * Base for the plugin's channel dialogs. It applies the stylesheet, the header icon, the window
 * icon and a fixed size, and provides a shared errorLabel and checkChannelName. Subclasses call
 * checkChannelName from their listeners to toggle the OK button and the error text. Results are
 * maps keyed by DialogKeys with string values.
 */
package norvivex.plugins.dguc.dialogs;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

import norvivex.plugins.dguc.DGUCPlugin;

public abstract class DGUCDialog extends Dialog<Map<DGUCDialog.DialogKeys, String>> {

	/**
	 * Types of the data stored in the dialog result map.
	 */
	public enum DialogKeys {
		MAKE_DYNAMIC,
		CHANNEL_NAME,
		PARENT_CHANNEL,
		DEFAULT_CHANNEL
	};
	
	private static final int GROUP_ICON_WIDTH = 30;
	private static final int GROUP_ICON_HEIGHT = 22;
	/**
	 * A name is illegal if any one of the listed symbols appears anywhere in it, because a single
	 * find() match is enough.
	 */
	private static final Pattern ILLEGAL_CHARACTER_PATTERN = Pattern.compile("[-=.,/\u00e2\u201e\u2013$;:&()'`!?~#@*+%{}<>\\[\\]|\\\"\\\\_^]");
	
	protected final Label errorLabel;
	
	public DGUCDialog() {
		getDialogPane().getStylesheets().add(getClass().getResource("/css/NorvivexTheme.css").toExternalForm());
		ImageView imageView = new ImageView("/img/group.png");
		imageView.setFitWidth(GROUP_ICON_WIDTH);
		imageView.setFitHeight(GROUP_ICON_HEIGHT);
		setGraphic(imageView);
		
		errorLabel = new Label(DGUCPlugin.getResourceByName("channel_name_is_empty"));
		errorLabel.getStyleClass().add("errorLabel");
		errorLabel.setVisible(false);
		
		// The dialog pane's scene window is the dialog's Stage, and that is where the icons and
		// resizability are set.
		Stage stage = (Stage) getDialogPane().getScene().getWindow();
		stage.getIcons().add(new Image (
				this.getClass().getResource("/img/norvivex-tab-icon-30x30.png").toString()));
		stage.setResizable(false);
		
		getDialogPane().getStyleClass().add("dguc-dialog");
	}
	
	/**
	 * Despite its name, a true okButtonVisible disables the button, and checkChannelName passes
	 * true exactly for invalid names.
	 */
	private void updateView(String text, ButtonType buttonType, boolean okButtonVisible, boolean errorLabelVisible) {
		getDialogPane().lookupButton(buttonType).setDisable(okButtonVisible);
		errorLabel.setText(text);
		errorLabel.setVisible(errorLabelVisible);
	}
	
	protected void checkChannelName(String text, ButtonType okButton) {
		String emptyChannelError = DGUCPlugin.getResourceByName("error_channel_empty");
		String illegalChannelError = DGUCPlugin.getResourceByName("error_channel_illegal");
		// Null, empty or whitespace-only text counts as empty, so "   " shows the empty-name error
		// and disables OK.
		if (!StringUtils.isNotBlank(text)) {
			updateView(emptyChannelError, okButton, true, true);
		} else {
			Matcher matcher = ILLEGAL_CHARACTER_PATTERN.matcher(text);
			if (matcher.find())
				updateView(illegalChannelError, okButton, true, true);
			else 
				updateView("", okButton, false, false);
		}
	}
}
