/*
 * A non-modal dialog that shows one user's device details as a grid of three columns: icon,
 * localized label and value. setModel must be called before present, because present builds the
 * grid at once from the model's DeviceInfo. The values shown are those held at that moment, and
 * nothing in this class rebuilds the grid later. Each row pairs an inline SVG icon, wrapped and
 * centred by createIconPath, with a bundle string and one DeviceInfo getter.
 */
package norvivex.plugins.device_info.mvc;

import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.shape.SVGPath;

import norvivex.plugins.device_info.DeviceInfoConstants;
import norvivex.plugins.device_info.data.DeviceInfo;

public class DeviceInfoDialog extends Dialog {

	/**
	 * Null until setModel runs; fillPanel dereferences it without a check.
	 */
	DeviceInfoModel model;

	public void setModel(DeviceInfoModel model) {
		this.model = model;
	}

	public void present() {
		setTitle(DeviceInfoConstants.RESOURCE_BUNDLE.getString("dialog_title"));
		// The theme is looked up at the classpath root; getResource returns null when it is
		// absent, and the toExternalForm call would then throw NullPointerException.
		getDialogPane().getStylesheets().add(getClass().getResource("/css/NorvivexTheme.css").toExternalForm());
		// A JavaFX Dialog can only be closed by its window control when it has a cancel-type
		// button, which CLOSE provides.
		getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);
		getDialogPane().setContent(createPanel());
		// show returns at once instead of blocking like showAndWait, so the caller carries on
		// while the dialog stays open.
		show();
	}

	private GridPane createPanel() {

		final GridPane grid = new GridPane();
		// The style class and the ids and classes set below are the hooks the theme stylesheet
		// uses to style this grid.
		grid.getStyleClass().add("deviceInfoGrid");
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(5, 5, 5, 5));

		fillPanel(grid);

		return grid;
	}
	
	/**
	 * Rows start at index 1 and leave row 0 empty. Column 0 holds the icon, column 1 the label and
	 * column 2 the value string as received, with no unit or formatting added.
	 */
	private void fillPanel(GridPane grid) {
		
		DeviceInfo deviceInfo = this.model.getDeviceInfo();
		
		ResourceBundle res = DeviceInfoConstants.RESOURCE_BUNDLE;
		
		HBox iconItem;
			
			// battery
			final String batteryPath = "M9,3 L8.99999969,0 L5.00000017,0 L5,3 L6.52599752e-09,3 L0,22 L13.9999998,22 L13.9999998,3 L9,3 Z M6,19 L6,14 L4,14 L8,7 L8,12 L10,12 L6,19 Z";
			// iconItem is reassigned for every row; grid.add has already placed the previous node,
			// so reassigning the variable changes no earlier row.
			iconItem = createIconPath(batteryPath);
			grid.add(iconItem, 0, 1); 
				
			// The bundle entry gets a colon and space appended, so an entry "Battery" is shown as
			// "Battery: ".
			Label batteryLabel = new Label(String.format("%s: ", res.getString("property_battery_label")));
			grid.add(batteryLabel, 1, 1);
			
			Label batteryValue = new Label(deviceInfo.getBattery());
			grid.add(batteryValue, 2, 1);
			
			// charger
			final String chargerPath = "M9,3 L8.99999969,0 L5.00000017,0 L5,3 L6.52600468e-09,3 L7.16093851e-15,22 L13.9999998,22 L13.9999998,3 L9,3 Z M9.99999982,13 L7.95556712,16 L7.95556712,19 L5.97778348,19 L5.97778348,16 L4,13 L4,10 L4.94116414,10 L4.94116415,7 L5.97778342,7 L5.97778342,10 L7.95556713,10 L7.95556713,7 L8.94445887,7 L8.94445887,10 L10,10 L9.99999982,13 Z";
			iconItem = createIconPath(chargerPath);
			grid.add(iconItem, 0, 2);
	
			Label chargerLabel = new Label(String.format("%s: ", res.getString("property_charger_label")));
			grid.add(chargerLabel, 1, 2);
			
			Label chargerValue = new Label(deviceInfo.getCharger());
			grid.add(chargerValue, 2, 2);
			
			// signal
			final String signalPath = "M12,22 L16,22 L16,0 L12,0 L12,22 L12,22 Z M0,22 L4,22 L4,11 L0,11 L0,22 L0,22 Z M6.25,7 L6.25,22 L10,22 L10,7 L6.25,7 L6.25,7 Z";
			iconItem = createIconPath(signalPath);
			grid.add(iconItem, 0, 3);
	
			Label signalLabel = new Label(String.format("%s: ", res.getString("property_signal_label")));
			// Only the signal label gets an id, which lets the stylesheet style it alone.
			signalLabel.setId("deviceSignalLabel");
			grid.add(signalLabel, 1, 3);
			
			Label signalValue = new Label(deviceInfo.getSignal());
			grid.add(signalValue, 2, 3);
			
			// services
			final String servicesPath = "M12,6 L12,16.9529524 L2,16.9529524 L2.00000005,6 L1.44417749e-08,4 L0,20.9529532 L13.9999996,20.9529532 L13.9999999,4 L12,6 Z M11,7.19586432 L10,7 L9,8 C8.47545348,7.53153183 7.74328208,7.5 7,7.5 C6.25671792,7.5 5.52454652,7.53153183 5,8 L4,7 C4.84065697,6.23523065 5.79759997,6 7,6 C8.20240003,6 9.15934303,6.23523065 10,7 L11,7.19586432 Z M1.90735693,4.93217904 C3.20504576,3.61881484 5.15994145,3 7.00000019,3 C8.84005894,3 10.7023109,3.61881489 11.9999997,4.9321791 L10.9999997,5.98832274 C9.00000019,4 5.07807311,3.85812537 2.95640325,5.9883228 L1.90735693,4.93217904 Z M13,3.99697852 C11.4247911,2.4021749 9.23396787,1.5 7,1.5 C4.76603213,1.5 2.57520888,2.4021749 1,3.99697852 L0,3 C1.85272883,1.12375681 4.37212288,0 6.99999995,0 C9.62787701,0 12.1472712,1.12375681 14,3 L13,3.99697852 Z";
			iconItem = createIconPath(servicesPath);
			grid.add(iconItem, 0, 4);
	
			Label servicesLabel = new Label(String.format("%s: ", res.getString("property_services_label")));
			grid.add(servicesLabel, 1, 4);
			
			Label servicesValue = new Label(deviceInfo.getServices());
			grid.add(servicesValue, 2, 4);
			
			// gps
			final String gpsPath = "M5,4.4408921e-16 L9,4 L6,7 L2,3 L5,4.4408921e-16 Z M14,9 L18,13 L15,16 L11,12 L14,9 Z M8.5,18 C3.79606845,17.7754124 0.17576816,13.7060086 0,9 L2,9 C2.01884877,12.4295282 5.57538776,15.8154737 9,16 L9,18 L8.5,18 Z M8.72222222,14 C6.10892692,13.8752291 4.09764898,11.6144492 4,9 L6,9 C6.01047154,10.9052934 7.09743764,11.8974854 9,12 L9,14 L8.72222222,14 Z M7,8 L15,8.8817842e-16 L18,3 L10,11 L7,8 Z";
			iconItem = createIconPath(gpsPath);
			grid.add(iconItem, 0, 5);
	
			Label gpsLabel = new Label(String.format("%s: ", res.getString("property_gps_label")));
			grid.add(gpsLabel, 1, 5);
			
			Label gpsValue = new Label(deviceInfo.getGPS());
			grid.add(gpsValue, 2, 5);
			
			// bluetooth
			final String bluetoothPath = "M14,6 L7.71076923,0 L6,0 L6,8 L1.55076921,3.5 L0,4.895 L6,11 L0,17.193 L1.55076923,18.7 L6,14 L6,22 L7.67846154,22 L14,16 L9,11 L14,6 Z M8.99999999,4 L11,6 L8.99999999,8.00000003 L8.99999999,4 Z M11,16 L8.99999999,18 L8.99999999,14 L11,16 Z";
			iconItem = createIconPath(bluetoothPath);
			grid.add(iconItem, 0, 6);
	
			Label bluetoothLabel = new Label(String.format("%s: ", res.getString("property_bluetooth_label")));
			grid.add(bluetoothLabel, 1, 6);
			
			Label bluetoothValue = new Label(deviceInfo.getBluetooth());
			grid.add(bluetoothValue, 2, 6);
	}

	/**
	 * Wrapping each path in a centred HBox centres the icon within its box whatever the path's own
	 * size.
	 */
	private HBox createIconPath(String shape) {
		SVGPath svgPath = new IconPath();
		svgPath.setContent(shape);
		HBox hBox = new HBox();
		hBox.getChildren().add(svgPath);
		hBox.setAlignment(Pos.CENTER);
		return hBox;
	}

	/**
	 * Tags every icon with the iconPath style class at construction, so one stylesheet rule
	 * reaches all icons.
	 */
	private class IconPath extends SVGPath {

		public IconPath() {
			getStyleClass().add("iconPath");
		}
	}
}
