package norvivex.plugins.inputdevices.devices.ps12usb;

import net.java.games.input.Controller;

import norvivex.plugins.inputdevices.devices.ButtonGesture;
import norvivex.plugins.inputdevices.devices.Device;

/**
 * The PS/12 USB PEI-TEL interface. Its button is read by Ps12UsbPeiTelThread, which DeviceManager
 * starts for a device of this name, so its controller events map to nothing.
 */
class Ps12UsbPeiTelDevice extends Device {
  static final String NAME = "PTC USB";

  public Ps12UsbPeiTelDevice(Controller controller) {
    super(controller);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public Runnable getOperation(String buttonName, ButtonGesture gesture) {
    return null;
  }
}
