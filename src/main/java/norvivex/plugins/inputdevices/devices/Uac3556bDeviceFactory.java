package norvivex.plugins.inputdevices.devices;

import net.java.games.input.Controller;

/**
 * Supplies the UAC3556B device, chosen when a controller's name equals Uac3556bDevice.NAME.
 */
public class Uac3556bDeviceFactory implements DeviceFactory {
  @Override
  public String getDeviceName() {
    return Uac3556bDevice.NAME;
  }

  @Override
  public Device createDevice(Controller controller) {
    return new Uac3556bDevice(controller);
  }
}
