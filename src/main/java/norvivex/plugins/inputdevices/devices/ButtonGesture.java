package norvivex.plugins.inputdevices.devices;

/**
 * What a device button did: a component value of 1.0 is a press, anything else a release.
 */
public enum ButtonGesture {
  Press,
  Release
}
