/*
 * Supplies the name that DeviceProviderImpl compares with each controller's name and, on a match,
 * wraps that controller in a Tm3LsUsbV2Device.
 */
package norvivex.plugins.inputdevices.devices;

import net.java.games.input.Controller;

public class Tm3LsUsbV2DeviceFactory implements DeviceFactory {
  /* (non-Javadoc)
   * @see norvivex.plugins.inputdevices.devices.DeviceFactory#getDeviceName()
   */
  @Override
  public String getDeviceName() {
    return Tm3LsUsbV2Device.NAME;
  }

  /* (non-Javadoc)
   * @see norvivex.plugins.inputdevices.devices.DeviceFactory#createDevice(net.java.games.input.Controller)
   */
  @Override
  public Device createDevice(Controller controller) {
    return new Tm3LsUsbV2Device(controller);
  }
}
