/*
 * Asks the server for a user's device details and stores the answer. setUser sends a
 * DeviceDetailsRequest with an empty payload and registers the listener. When a
 * DeviceDetailsResponse notification arrives, the listener fills the shared DeviceInfo, calls the
 * controller's onUpdate and then unregisters itself. setController must have been called before a
 * response arrives.
 */
package norvivex.plugins.device_info.mvc;

import java.util.HashMap;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.device_info.data.DeviceInfo;
import norvivex.server_notifications.ServerNotificationListener;
import norvivex.server_notifications.ServerNotificationManager;

public class DeviceInfoModel {

	private static final ServerNotificationManager SERVER_NOTIFICATION_MANAGER = Globals.SERVICE
			.getServerNotificationManager();

	private static final String REQUEST_TYPE = "DeviceDetailsRequest";
	private static final String RESPONSE_TYPE = "DeviceDetailsResponse";

	private DeviceInfoController controller;
	private DeviceNotificationListener listener;
	private DeviceInfo deviceInfo;

	public DeviceInfoModel() {
		listener = new DeviceNotificationListener();
		deviceInfo = new DeviceInfo();
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public void setUser(User user) {
		SERVER_NOTIFICATION_MANAGER.sendNotification(user, REQUEST_TYPE, new byte[0]);
		SERVER_NOTIFICATION_MANAGER.registerServerNotificationListener(listener);
	}

	public void setController(DeviceInfoController controller) {
		this.controller = controller;
	}
	
	private class DeviceNotificationListener implements ServerNotificationListener {

		@Override
		public void onServerNotificationReceived(String type, HashMap<String, String> config, int userId) {
			// Other notification types are ignored, and the listener stays registered while it
			// waits for the response.
			if (!type.equals(RESPONSE_TYPE)) {
				return;
			}

			// The data is filled before onUpdate so that the controller reads the new values.
			deviceInfo.initialize(config);
			controller.onUpdate();
			SERVER_NOTIFICATION_MANAGER.unregisterServerNotificationListener(listener);
		}

		@Override
		public void onServerNotificationReceived(String type, byte[] data, int userId) {
			// unused
		}
	}
}
