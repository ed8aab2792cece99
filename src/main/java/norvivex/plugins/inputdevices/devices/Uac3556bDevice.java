/*
 * Device whose buttons trigger no actions: getOperation counts presses in a per-instance counter
 * and returns null for both gestures, so DeviceManager runs nothing for it.
 */
package norvivex.plugins.inputdevices.devices;

import net.java.games.input.Controller;

class Uac3556bDevice extends Device {
  public static final String NAME = "UAC3556B";
  private static final int CLICK_ACTION_COUNT = 2;


  private int counter = 0;

  public Uac3556bDevice(Controller controller) {
    super(controller);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public Runnable getOperation(String buttonName, ButtonGesture gesture) {
    switch (gesture) {
      case Press:
        // Only presses advance the counter; releases leave it unchanged.
        this.counter++;
        break;
      case Release:
        break;
      default:
        throw new IllegalArgumentException("Unknown gesture");
    }

    return null;
  }
}
