/*
 * A context-menu button that asks for a user's device details and opens a dialog showing them.
 * update must run before fire: it stores the target user and decides whether the button is
 * visible, and fire does nothing while no user is stored. The model made in the constructor is
 * reused for every fire of this button.
 */
package norvivex.plugins.device_info;

import javafx.scene.control.Button;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.UserActionView;
import norvivex.plugins.device_info.mvc.DeviceInfoController;
import norvivex.plugins.device_info.mvc.DeviceInfoDialog;
import norvivex.plugins.device_info.mvc.DeviceInfoModel;

public class UserActionController extends Button implements UserActionView {

	private User user;
	private DeviceInfoModel model;

	public UserActionController() {
		model = new DeviceInfoModel();

		setId("hoverBarDeviceInfo");
	}

	@Override
	public void update(User u) {
		user = u;

		User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();

		if (user == null || currentUser == null) {
			setVisible(false);
			return;
		}

		// Integer.valueOf throws NumberFormatException if this config value is not a decimal
		// number.
		String allowDeviceDetails = user.getConfig("a_device_details");

		// visible only if the clicked user is not the currently logged in one
		// and allows its device details to be requested
		setVisible(user.getId() != currentUser.getId() && allowDeviceDetails != null
				&& Integer.valueOf(allowDeviceDetails).equals(1));
	}

	@Override
	public String getLabelText() {
		return DeviceInfoConstants.RESOURCE_BUNDLE.getString("context_menu_item");
	}

	@Override
	public void fire() {
		if (user == null) {
			return;
		}

		// The controller is built before setUser sends the request, because the model's listener
		// calls its controller's onUpdate when the response arrives.
		new DeviceInfoController(new DeviceInfoDialog(), model);
		model.setUser(user);
	}
}
