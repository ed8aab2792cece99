/*
 * Stand-in for the native HID library of the PS/12 USB PEI-TEL interface, which can't be had here.
 * It builds with the console (src/main/java links this file into its package). The device it plays
 * lives in a folder (system property ps12usb.dir, default stubs/ps12usb): the file "device" holds
 * the vendor and product id of the attached interface ("0x2B2E 0x120"; no file: nothing attached),
 * the file "input" its current input report as a number (bit 0x10 is 0 while the PTT button is
 * held; no file: connection lost), and each output report is written to the file "output".
 */
package norvivex.plugins.inputdevices.devices.ps12usb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Ps12UsbPeiTel {
    private final Path dir = Paths.get(System.getProperty("ps12usb.dir", "stubs/ps12usb"));
    private boolean open;

    /** 1 opened, 0 already open, -1 no such device attached. */
    public synchronized int ptcHidOpenDev(int vendorId, int productId) {
        String[] ids = read("device").split("\\s+");
        if (ids.length < 2 || Integer.decode(ids[0]) != vendorId || Integer.decode(ids[1]) != productId) {
            return -1;
        }
        if (open) {
            return 0;
        }
        open = true;
        return 1;
    }

    public synchronized int ptcSndInitMixerEnum() {
        return open ? 1 : 0;
    }

    /** The current input report, or -1 when the device is closed or gone. */
    public synchronized int ptcHidGetInputReport() {
        String input = open ? read("input") : "";
        return input.isEmpty() ? -1 : Integer.decode(input);
    }

    public synchronized int ptcHidSetOutputReport(int report) {
        try {
            if (open) {
                Files.writeString(dir.resolve("output"), report + "\n");
            }
            return open ? 1 : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /** 1 closed, 0 nothing was open. */
    public synchronized int ptcHidCloseDev() {
        int result = open ? 1 : 0;
        open = false;
        return result;
    }

    private String read(String name) {
        try {
            return Files.readString(dir.resolve(name)).trim();
        } catch (IOException e) {
            return "";
        }
    }
}
