/*
 * Turns a controller into a Device by comparing the controller's name exactly with the name each
 * registered factory reports; the first factory whose name matches builds the device.
 */
package norvivex.plugins.inputdevices;

import java.util.ArrayList;
import java.util.List;

import net.java.games.input.Controller;

import norvivex.plugins.inputdevices.devices.Device;
import norvivex.plugins.inputdevices.devices.DeviceFactory;
import norvivex.plugins.inputdevices.devices.DeviceProvider;
import norvivex.plugins.inputdevices.devices.ImtradexAurelisUsbV2DeviceFactory;
import norvivex.plugins.inputdevices.devices.PttDeskMicDeviceFactory;
import norvivex.plugins.inputdevices.devices.PttDeskmicAdapterDeviceFactory;
import norvivex.plugins.inputdevices.devices.Tm3LsUsbV2DeviceFactory;
import norvivex.plugins.inputdevices.devices.Uac3556bDeviceFactory;
import norvivex.plugins.inputdevices.devices.ps12usb.Ps12UsbPeiTelDeviceFactory;

class DeviceProviderImpl implements DeviceProvider {
  private static final List<DeviceFactory> SUPPORTED_DEVICE_FACTORIES = new ArrayList<>();

  /**
   * The order of these additions sets the order in which factory names are tried in createDevice.
   */
  public DeviceProviderImpl() {
    SUPPORTED_DEVICE_FACTORIES.add(new Uac3556bDeviceFactory());
    SUPPORTED_DEVICE_FACTORIES.add(new PttDeskmicAdapterDeviceFactory());
    SUPPORTED_DEVICE_FACTORIES.add(new ImtradexAurelisUsbV2DeviceFactory());
    SUPPORTED_DEVICE_FACTORIES.add(new Tm3LsUsbV2DeviceFactory());
    SUPPORTED_DEVICE_FACTORIES.add(new PttDeskMicDeviceFactory());
    SUPPORTED_DEVICE_FACTORIES.add(new Ps12UsbPeiTelDeviceFactory());
  }

  @Override
  public Device createDevice(Controller controller) {
    Device result = null;

    for (DeviceFactory deviceFactory : SUPPORTED_DEVICE_FACTORIES) {
      // Example: a controller named "TM3-LS-USB V2" matches the factory for Tm3LsUsbV2Device,
      // while a name that matches no factory leaves result null, which DeviceManager skips.
      if (deviceFactory.getDeviceName().equals(controller.getName())) {
        result = deviceFactory.createDevice(controller);
        break;
      }
    }

    return result;
  }
}
