package norvivex.plugins.inputdevices.devices;

import net.java.games.input.Controller;

/**
 * Supplies the deskmic adapter, chosen when a controller's name equals PttDeskmicAdapterDevice.NAME.
 */
public class PttDeskmicAdapterDeviceFactory implements DeviceFactory {
  @Override
  public String getDeviceName() {
    return PttDeskmicAdapterDevice.NAME;
  }

  @Override
  public Device createDevice(Controller controller) {
    return new PttDeskmicAdapterDevice(controller);
  }
}
