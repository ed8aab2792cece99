package norvivex.plugins.inputdevices.devices.ps12usb;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.Globals;
import norvivex.service.NorvivexService;

/**
 * Own HID loop for the PS/12 USB PEI-TEL interface. It reopens the device after failures, turns
 * its button into PTT requests and sends an output report when the PTT grant changes.
 */
public class Ps12UsbPeiTelThread extends Thread {
    private static final Logger LOGGER = LogManager.getLogger(Ps12UsbPeiTelThread.class.getName());

    private static final int VENDOR_ID = 0x2B2E;

    
    /*
     * BUTTON_PRESSED_TO_ZERO:
     * bit of the input report that is zero while the button is pressed
     */
    private static final int BUTTON_PRESSED_TO_ZERO = 16;

    // LED state used while the PTT is granted
    private static final int LED_TO_ZERO = 0x02;

    /*
     * BYTE_STRING_TO_PROVIDE_INPUT_REPORT
     * bit pattern sent to the device as output report
     * */
    private static final String BYTE_STRING_TO_PROVIDE_INPUT_REPORT = "10100010";

    /**
     * Productids of the PS/12 USB PEI-TEL V1.x Interface,
     * will try to connect to these in the given order.
     */
    private static final List<Integer> PRODUCT_IDLIST = new ArrayList<Integer>() {{
        add(0x120);
        add(0x110);
        add(0x100);
        add(0x130);
    }};
    
    private Ps12UsbPeiTel ps12UsbPeiTel;
    /**
     * Volatile because stopThread and opedDevice may write these from another thread while run
     * reads them.
     */
    private volatile Boolean runFlag;
    private volatile boolean deviceOpened = false;

    private NorvivexService.PttManager pttManager;
    
    public Ps12UsbPeiTelThread() {
        this.ps12UsbPeiTel = new Ps12UsbPeiTel();
        this.runFlag = true;
    }

    @Override
    public void run() {
    	int result = -1;

        try {
        	/*
        	 * Do not exit the loop after an error has occured
        	 * if the error was caused by a disconnect
        	 */
			while (this.runFlag) {
				LOGGER.info("PeiTel trying to open device");
				// Only 1 counts as opened; 0 and -1 both lead to the 30 s wait before the next
				// attempt.
				result = opedDevice();
				if (result != 1) {
					LOGGER.info("PeiTel error opening device\nthe device does not exist or device is already open");
					// An interrupt during this wait ends the thread through the catch below.
					Thread.sleep(30000);
					continue;
				}
				
				ps12UsbPeiTel.ptcSndInitMixerEnum();
				deviceOpened = true;
				
				// -1 never equals a real report or LED value, so the first pass always sends a PTT
				// request and an output report.
				int oldState = -1;
				int sentState = -1;

				// u.a. für ptt Button:
				// Alle 60ms wird versucht neuen Input Report zu holen und um neuen Report nach zusenden
				// (wenn er sich vom alten Report unterscheidet)
				while (this.deviceOpened && this.runFlag) {
					// The PTT manager is fetched lazily, and the device is not read until one is
					// available.
					if (this.pttManager == null) {
						this.pttManager = Globals.SERVICE.getPttManager();
					}

					if (this.pttManager != null ) {
						result = ps12UsbPeiTel.ptcHidGetInputReport();

						/*
						 * Connection lost
						 * Abort loop and ensure pttManager is deactivated
						 */
						if (result == -1) {
							LOGGER.warn("PeiTel error opening device\nthe device does not exist or device is already open");
							this.deviceOpened = false;
							// Release PTT when the connection is lost, so a button held at
							// disconnect does not leave PTT requested.
							this.pttManager.requestOrTogglePtt(false, false);
							break;
						}
						
						// ptt
						if (oldState != result) {
							oldState = result;
							// A zero in this bit means pressed. Any change in the whole report
							// resends the request, not only changes in this bit.
							this.pttManager.requestOrTogglePtt((result & BUTTON_PRESSED_TO_ZERO) == 0, false);
						}
						
						// audio signal
						result = this.pttManager.getPtt().isGranted() ? LED_TO_ZERO : 0;
						// The output report is sent only when the grant state differs from the
						// last one sent.
						if (result != sentState) {
							sentState = result;
							int decimal=Integer.parseInt(BYTE_STRING_TO_PROVIDE_INPUT_REPORT,2) & ~result;
							
							result = ps12UsbPeiTel.ptcHidSetOutputReport(decimal);
							if (result == -1) {
								this.deviceOpened = false;
								this.pttManager.requestOrTogglePtt(false, false);
								break;
							}
						}
					}
					// Poll the device about every 60 ms, roughly 16 times per second.
					Thread.sleep(60);
				}
				// Close before the outer loop tries to open again.
				closeDevice();
			} // while (this.runFlag) {
		} catch (InterruptedException ex) {
			stopThread();
		} finally {
			// Runs on every exit path, including after stopThread has already closed the device.
			closeDevice();
        }
    }

    /**
     * Stop thread from outside
     */
    public void stopThread() {
        this.runFlag = false;
        this.closeDevice();
        // This also sets the caller's interrupt flag, so a DeviceManager loop that calls this
        // method leaves at its next sleep.
        Thread.currentThread().interrupt();
        this.interrupt();
    }

    /**
     * Opens the PS-12 device
     * @return
     * 1: success
     * 0: could not open device
     * -1: could not open device because device does not exist
     */
    public int opedDevice() {
    	int result = -1;
    	
    	// Tries the product ids in list order and stops at the first that opens. If none opens,
    	// the result of the last attempt is returned.
    	for (Integer productId : PRODUCT_IDLIST) {
    		result = ps12UsbPeiTel.ptcHidOpenDev(VENDOR_ID, productId);

    		if (result == 1) {
    			LOGGER.warn(String.format("%s: %s %s", "Peitel: ", productId, " successfully opened"));
    			this.deviceOpened = true;
    			break;
    		} else if (result == 0) {
    			LOGGER.warn(String.format("%s: %s %s", "Peitel: ", productId, " open error"));
    		} else if (result == -1) {
    			/* Device does not exist or has been disconnected */
    			LOGGER.warn(String.format("%s: %s %s", "Peitel: ", productId, " disconnected"));
    		}
    	}

        return result;
    }

    /**
     * closes an open HID device, newly started instances of
     * the program can connect to the same device.
     * @return
     * 1  on success
     * 0  on error
     */
    public int closeDevice() {
        int result = this.ps12UsbPeiTel.ptcHidCloseDev();

        switch(result) {
            case 1:
                this.deviceOpened = false;
                LOGGER.warn("Peitel: Connection to device could be successfully closed");
                break;
            case 0:
                LOGGER.warn("Peitel error: Closing was not successful. Possible reasons:\n" +
                        "- The device is already closed\n" +
                        "- There is no connection to a device");
                break;
        }

        return result;
    }
}
