/*
 * Plugs the device-info feature into the plugin host, contributing a single per-user action and
 * returning null for the main view, protocol handler, settings view and group action. Enabling and
 * disabling only flip the inherited enabled flag, and the plugin name comes from the shared
 * bundle's "title" entry.
 */
package norvivex.plugins.device_info;

import java.util.Collections;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.settings.SettingsPresenter;

public class DeviceInfoPlugin extends Plugin {

	@Override
	public Node getView() {
		return null;
	}

	@Override
	public Image getIcon() {
		throw null;
	}

	@Override
	public String getName() {
		return DeviceInfoConstants.RESOURCE_BUNDLE.getString("title");
	}

	@Override
	public ProtocolHandler getProtocolHandler() {
		return null;
	}

	@Override
	public SettingsPresenter getSettingsView() {
		return null;
	}

	@Override
	public void enable() {
		enabled = true;
		
	}

	@Override
	public void disable() {
		enabled = false;
	}

	@Override
	public List<UserActionView> createUserActionViews() {
		// Each call builds a new button with its own model, so buttons from different calls hold
		// separate request state.
		UserActionController userAction = new UserActionController();
		return Collections.singletonList(userAction);
	}

	@Override
	public GroupActionView createGroupActionView() {
		return null;
	}
}
