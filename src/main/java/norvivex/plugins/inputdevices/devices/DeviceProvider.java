package norvivex.plugins.inputdevices.devices;

import net.java.games.input.Controller;

/**
 * Turns a controller into a supported device, or null.
 */
public interface DeviceProvider {
  Device createDevice(Controller controller);
}
