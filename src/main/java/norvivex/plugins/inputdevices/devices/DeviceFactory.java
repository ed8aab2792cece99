package norvivex.plugins.inputdevices.devices;

import net.java.games.input.Controller;

/**
 * Creates the device for controllers reporting getDeviceName() as their name.
 */
public interface DeviceFactory {
  String getDeviceName();

  Device createDevice(Controller controller);
}
