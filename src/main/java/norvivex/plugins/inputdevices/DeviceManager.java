/*
 * Runs a background JavaFX service that finds the supported input controllers once and then polls
 * them every round, running whatever action a device maps to a button press or release.
 * findTargetDevice builds the device list through DeviceProviderImpl and starts the peiTel thread
 * for one device name. call then repeats checkInput until the task's thread is interrupted, which
 * is how cancelling the service ends it.
 */
package norvivex.plugins.inputdevices;

import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.Event;
import net.java.games.input.EventQueue;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.plugins.inputdevices.devices.ButtonGesture;
import norvivex.plugins.inputdevices.devices.Device;
import norvivex.plugins.inputdevices.devices.DeviceProvider;
import norvivex.plugins.inputdevices.devices.ps12usb.Ps12UsbPeiTelThread;

class DeviceManager extends Service<Boolean> {
  @Override
  protected Task<Boolean> createTask() {
    // Each start of the service gets a fresh task, so devices are searched again and the device
    // list starts empty.
    return new TheTask();
  }

  private static class TheTask extends Task<Boolean> {
    /**
     * Pause between polling rounds; 20 ms gives about 50 rounds per second.
     */
    private final static int INPUT_READ_PERIOD = 20; //ms
    
    private final Ps12UsbPeiTelThread ps12UsbPeiTelThread = new Ps12UsbPeiTelThread();
    private final Logger log = LogManager.getLogger(this.getClass().getName());

    private List<Device> devices = new ArrayList<Device>();

    @Override
    protected Boolean call() throws Exception {
      /* stop thread if there is no device */
      findTargetDevice();
      // With no supported controller the task ends at once with false and never polls.
      if (this.devices.isEmpty()) {
        this.log.warn("No external devices were found.");
        return false;
      }

        
      /* input extract loop */
      for (;;) {
        try {
          this.checkInput();
        } catch (Exception e) {
        	// A failure in one round is printed and the peiTel thread is stopped, but the polling
        	// loop itself goes on.
        	e.printStackTrace();
        	this.ps12UsbPeiTelThread.stopThread();
        }

        try {
          // Cancelling the service interrupts this sleep, which is the only way out of the loop;
          // the peiTel thread is stopped along with it.
          Thread.sleep(INPUT_READ_PERIOD);
        } catch (InterruptedException e) {
          this.log.warn("Interrupted deviceloop.");
          this.ps12UsbPeiTelThread.stopThread();
          break;
        }
      }

      return true;
    }

    private void checkInput() {
      // Loop through all devices to check if any of its buttons have been pressed
      for (Device device : this.devices) {
        EventQueue queue = device.getController().getEventQueue();
        Event event = new Event();
        
        // Poll the device so that its event queue is filled
        device.getController().poll();
        
        // Examine each event from the device
        while (queue.getNextEvent(event)) {
          float value = event.getValue();
          
          // A value of exactly 1.0 counts as a press and any other value, such as 0.0, as a
          // release; the component identifier's name is the button name the device maps.
          Runnable operation = device.getOperation(event.getComponent().getIdentifier().getName(), (value == 1.0) ? ButtonGesture.Press : ButtonGesture.Release);
          
          if (operation != null) {
            operation.run();
          }
        }
      }
    }

    private void findTargetDevice() {
      Controller[] controllers = ControllerEnvironment.getDefaultEnvironment().getControllers();

      // Collect all controllers which are supported
      DeviceProvider deviceProvider = new DeviceProviderImpl();
      for (Controller foundController : controllers) {
        Device device = deviceProvider.createDevice(foundController);
        
        if (device != null) {
          this.devices.add(device);

          // Initialize peiTel thread if device is found
          if (StringUtils.equals(device.getName(), "PTC USB")) {
            this.ps12UsbPeiTelThread.start();
          }
          
          this.log.warn(String.format("New supported input device found. %s", device.getName()));
        }
      }
    }
  }
}
