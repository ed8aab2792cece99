/*
 * Base for supported devices: it holds the input controller and lets each subclass map a button
 * name and gesture to an action, with null meaning no action.
 */
package norvivex.plugins.inputdevices.devices;

import net.java.games.input.Controller;

public abstract class Device {
  private Controller controller;

  public Device(Controller controller) {
    this.controller = controller;
  }

  public Controller getController() {
    return this.controller;
  }

  public abstract String getName();

  public abstract Runnable getOperation(String buttonName, ButtonGesture gesture);
}
