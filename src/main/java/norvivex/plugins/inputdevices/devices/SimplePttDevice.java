package norvivex.plugins.inputdevices.devices;

import net.java.games.input.Controller;

/**
 * Shared base for devices that differ only by name; subclasses supply getName.
 */
public abstract class SimplePttDevice extends Device {
  public SimplePttDevice(Controller controller) {
    super(controller);
  }

  @Override
  public Runnable getOperation(String buttonName, ButtonGesture gesture) {
    switch (gesture) {
      default:
        throw new IllegalArgumentException("Unknown gesture");
    }
  }
}
