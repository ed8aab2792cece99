package norvivex.plugins.inputdevices.devices;

import net.java.games.input.Controller;

class PttDeskmicAdapterDevice extends SimplePttDevice {
  protected static final String NAME = "PTT Deskmic Adapter";

  public PttDeskmicAdapterDevice(Controller controller) {
    super(controller);
  }

  @Override
  public String getName() {
    return NAME;
  }
}
