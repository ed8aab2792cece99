package norvivex.plugins.inputdevices.devices;

import net.java.games.input.Controller;

class PttDeskMicDevice extends SimplePttDevice {
  protected static final String NAME = "PTT DeskMic";

  public PttDeskMicDevice(Controller controller) {
    super(controller);
  }

  @Override
  public String getName() {
    return NAME;
  }
}
