/*
 * Push-to-talk device whose NAME must equal the controller name exactly for the factory to pick
 * it.
 */
package norvivex.plugins.inputdevices.devices;

import net.java.games.input.Controller;

class Tm3LsUsbV2Device extends SimplePttDevice {
  protected static final String NAME = "TM3-LS-USB V2";

  public Tm3LsUsbV2Device(Controller controller) {
    super(controller);
  }

  @Override
  public String getName() {
    return NAME;
  }
}
