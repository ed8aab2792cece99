package norvivex.plugins.inputdevices.devices.ps12usb;

import net.java.games.input.Controller;

import norvivex.plugins.inputdevices.devices.Device;
import norvivex.plugins.inputdevices.devices.DeviceFactory;

/**
 * Supplies the PEI-TEL device, chosen when a controller's name equals Ps12UsbPeiTelDevice.NAME.
 */
public class Ps12UsbPeiTelDeviceFactory implements DeviceFactory {
  @Override
  public String getDeviceName() {
    return Ps12UsbPeiTelDevice.NAME;
  }

  @Override
  public Device createDevice(Controller controller) {
    return new Ps12UsbPeiTelDevice(controller);
  }
}
