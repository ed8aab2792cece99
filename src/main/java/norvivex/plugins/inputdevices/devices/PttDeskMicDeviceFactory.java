package norvivex.plugins.inputdevices.devices;

import net.java.games.input.Controller;

/**
 * Supplies the desk microphone, chosen when a controller's name equals PttDeskMicDevice.NAME.
 */
public class PttDeskMicDeviceFactory implements DeviceFactory {
  @Override
  public String getDeviceName() {
    return PttDeskMicDevice.NAME;
  }

  @Override
  public Device createDevice(Controller controller) {
    return new PttDeskMicDevice(controller);
  }
}
