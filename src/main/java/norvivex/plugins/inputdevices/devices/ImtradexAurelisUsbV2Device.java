/*
 * Maps the buttons of one device model to push-to-talk requests.
 */
package norvivex.plugins.inputdevices.devices;

import net.java.games.input.Controller;

import norvivex.Globals;

class ImtradexAurelisUsbV2Device extends Device {
  protected static final String NAME = "Imtradex Aurelis-USB V2";

  public ImtradexAurelisUsbV2Device(Controller controller) {
    super(controller);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public Runnable getOperation(String buttonName, ButtonGesture gesture) {
    // Button "2" drives push-to-talk, where a press requests it and a release drops it. Button "3"
    // has no action for either gesture. Any other button name throws IllegalArgumentException,
    // which ends the current polling round in DeviceManager.
    switch (buttonName) {
      case "2":
        switch (gesture) {
          case Press:
            return () -> Globals.SERVICE.getPttManager().requestOrTogglePtt(true, false);
          case Release:
            return () -> Globals.SERVICE.getPttManager().requestOrTogglePtt(false, false);
          default:
            throw new IllegalArgumentException("Unknown gesture");
        }
      case "3":
        switch (gesture) {
          case Press:
          case Release:
            return null;
          default:
            throw new IllegalArgumentException("Unknown gesture");
        }
      default:
        throw new IllegalArgumentException("Unknown button known");
    }
  }
}
