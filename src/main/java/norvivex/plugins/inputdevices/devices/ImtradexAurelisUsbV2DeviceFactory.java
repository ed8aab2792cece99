/*
 * Lets DeviceProviderImpl recognise this device model by the name constant that the device class
 * defines, and wraps a matching controller in a new device.
 */
package norvivex.plugins.inputdevices.devices;

import net.java.games.input.Controller;

public class ImtradexAurelisUsbV2DeviceFactory implements DeviceFactory {
  /* (non-Javadoc)
   * @see norvivex.plugins.inputdevices.devices.DeviceFactory#getDeviceName()
   */
  @Override
  public String getDeviceName() {
    return ImtradexAurelisUsbV2Device.NAME;
  }

  /* (non-Javadoc)
   * @see norvivex.plugins.inputdevices.devices.DeviceFactory#createDevice(net.java.games.input.Controller)
   */
  @Override
  public Device createDevice(Controller controller) {
    return new ImtradexAurelisUsbV2Device(controller);
  }
}
