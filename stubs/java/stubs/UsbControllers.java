/*
 * Stand-in for USB push-to-talk devices, which can't be attached here. JInput loads it as a
 * controller environment when started with -Djinput.plugins=stubs.UsbControllers; it offers one
 * controller, without events of its own, per name in the comma separated system property
 * usb.controllers (default "PTC USB", the PS/12 PEI-TEL interface whose button and LED the
 * PEI-TEL stand-in in stubs/ps12usb plays).
 */
package stubs;

import net.java.games.input.AbstractController;
import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.Event;
import net.java.games.input.Rumbler;

public class UsbControllers extends ControllerEnvironment {
    private final Controller[] controllers;

    public UsbControllers() {
        String[] names = System.getProperty("usb.controllers", "PTC USB").split(",");
        controllers = new Controller[names.length];
        for (int i = 0; i < names.length; i++) {
            controllers[i] = new AbstractController(names[i].trim(), new Component[0], new Controller[0], new Rumbler[0]) {
                @Override
                protected boolean getNextDeviceEvent(Event event) {
                    return false;
                }
            };
        }
    }

    @Override
    public Controller[] getControllers() {
        return controllers;
    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
