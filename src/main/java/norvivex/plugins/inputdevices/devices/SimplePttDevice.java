/*
 * Base for devices where any button acts as push-to-talk: the button name is ignored, a press
 * requests push-to-talk and a release drops it, both with the second flag false.
 */
package norvivex.plugins.inputdevices.devices;

import net.java.games.input.Controller;

import norvivex.Globals;

public abstract class SimplePttDevice extends Device {
  public SimplePttDevice(Controller controller) {
    super(controller);
  }

  @Override
  public Runnable getOperation(String buttonName, ButtonGesture gesture) {
    switch (gesture) {
      case Press:
        return () -> Globals.SERVICE.getPttManager().requestOrTogglePtt(true, false);
      case Release:
        return () -> Globals.SERVICE.getPttManager().requestOrTogglePtt(false, false);
      default:
        throw new IllegalArgumentException("Unknown gesture");
    }
  }
}
