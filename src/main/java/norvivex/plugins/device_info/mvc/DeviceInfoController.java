package norvivex.plugins.device_info.mvc;

/**
 * Joins a dialog to its model: the dialog is shown once the model has the device's answer.
 */
public class DeviceInfoController {

	private final DeviceInfoDialog dialog;

	public DeviceInfoController(DeviceInfoDialog dialog, DeviceInfoModel model) {
		this.dialog = dialog;
		model.setController(this);
		dialog.setModel(model);
	}

	/**
	 * Server notifications reach the model on the JavaFX thread, so the dialog is shown at once.
	 */
	public void onUpdate() {
		dialog.present();
	}
}
