/*
 * Holds one device-details answer as six strings: battery, charger, signal, services, GPS and
 * bluetooth. initialize copies them from a server-notification config map, and the dialog reads
 * them through the getters to fill its value labels.
 */
package norvivex.plugins.device_info.data;

import java.util.Map;

public class DeviceInfo {

	private static final String KEY_BATTERY = "battery";
	private static final String KEY_CHARGER = "charger";
	private static final String KEY_SIGNAL = "signal";
	private static final String KEY_SERVICES = "services";
	/**
	 * This key is upper case, unlike the others, so the response map must use exactly this
	 * spelling or gps stays null.
	 */
	private static final String KEY_GPS = "GPS";
	private static final String KEY_BLUETOOTH = "bluetooth";

	private String battery;
	private String charger;
	private String signal;
	private String services;
	private String gps;
	private String bluetooth;

	/**
	 * Every field is overwritten, so a key missing from the map sets that field to null rather
	 * than keeping an earlier value.
	 */
	public void initialize(Map<String, String> config) {
		battery = config.get(KEY_BATTERY);
		charger = config.get(KEY_CHARGER);
		signal = config.get(KEY_SIGNAL);
		services = config.get(KEY_SERVICES);
		gps = config.get(KEY_GPS);
		bluetooth = config.get(KEY_BLUETOOTH);
	}

	public String getBluetooth() {
		return bluetooth;
	}

	public void setBluetooth(String bluetooth) {
		this.bluetooth = bluetooth;
	}

	public String getGPS() {
		return gps;
	}

	public void setGPS(String gps) {
		this.gps = gps;
	}

	public String getServices() {
		return services;
	}

	public void setServices(String services) {
		this.services = services;
	}

	public String getSignal() {
		return signal;
	}

	public void setSignal(String signal) {
		this.signal = signal;
	}

	public String getCharger() {
		return charger;
	}

	public void setCharger(String charger) {
		this.charger = charger;
	}

	public String getBattery() {
		return battery;
	}

	public void setBattery(String battery) {
		this.battery = battery;
	}
}
