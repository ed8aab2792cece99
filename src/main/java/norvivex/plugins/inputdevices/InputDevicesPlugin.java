/*
 * Plugin with no view, icon, protocol handler, settings or action views of its own; enabling it
 * starts a DeviceManager service that polls input devices in the background, and disabling it
 * cancels that service.
 */
package norvivex.plugins.inputdevices;

import java.util.List;
import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.Globals;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.settings.SettingsPresenter;

public class InputDevicesPlugin extends Plugin {
  public static final String ID = InputDevicesPlugin.class.getName();
  /**
   * Bundle named after this class's full name and loaded for the application locale; getName reads
   * its "title" key.
   */
  public static final ResourceBundle BUNDLE = ResourceBundle.getBundle(ID, Globals.getLocale());

  private DeviceManager deviceManager;

  @Override
  public Node getView() {
    return null;
  }

  @Override
  public Image getIcon() {
    return null;
  }

  @Override
  public String getName() {
    return BUNDLE.getString("title");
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
    this.deviceManager = new DeviceManager();
    this.deviceManager.start();
    this.enabled = true;
  }

  @Override
  public void disable() {
    // Cancelling interrupts the polling task so its loop ends; enable must have run first, since
    // deviceManager is null otherwise.
    this.deviceManager.cancel();
    this.deviceManager = null;
    this.enabled = false;
  }

  @Override
  public List<UserActionView> createUserActionViews() {
    return null;
  }

  @Override
  public GroupActionView createGroupActionView() {
    return null;
  }
}
