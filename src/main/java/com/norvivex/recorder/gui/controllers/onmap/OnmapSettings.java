/*
 * Stores the map's default latitude, longitude and zoom as strings under integer keys, with
 * built-in defaults. Each getter parses its string back to a double, and each setter writes its
 * value with String.valueOf. writePropertiesAsJSON saves all three values through the setters.
 */
package com.norvivex.recorder.gui.controllers.onmap;

import com.norvivex.recorder.gui.controllers.lists.ServerListController;

import java.util.logging.Logger;

public class OnmapSettings extends norvivex.settings.Settings {

    private static final Logger LOGGER = Logger.getLogger(ServerListController.class.getName());

    private static final String DEF_LOCATION = "def_location";

    /**
     * Each constant pairs a storage key with its default: centre 51.0, 10.5 and zoom 7.0.
     */
    public enum Settings {
        default_map_lat(0, 51.0),
        default_map_lon(1, 10.5),
        default_map_zoom(2, 7.0);

        private final int key;
        private final double defaultValue;

        Settings(int key, double def) {
            this.key = key;
            this.defaultValue = def;
        }

        public int getKey() {
            return key;
        }

        public double getDefaultValue() {
            return defaultValue;
        }
    }

    /**
     * Registers each setting under its key and constant name, with the default converted to text,
     * for example "51.0".
     */
    public OnmapSettings() {
        super();
        registerSetting(Settings.default_map_lat.key, Settings.default_map_lat.name(), String.valueOf(Settings.default_map_lat.defaultValue), null);
        registerSetting(Settings.default_map_lon.key, Settings.default_map_lon.name(), String.valueOf(Settings.default_map_lon.defaultValue), null);
        registerSetting(Settings.default_map_zoom.key, Settings.default_map_zoom.name(), String.valueOf(Settings.default_map_zoom.defaultValue), null);
    }

    //SAVE
    public boolean writePropertiesAsJSON(double latitude,double longitude, double zoom) {
        setLattitude(latitude);
        setLongitude(longitude);
        setZoom(zoom);
        return true;
    }

    public double getLattitude() {
        return Double.valueOf(getApplicationSetting(Settings.default_map_lat.getKey()));
    }

    public double getLongitude() {
        return Double.valueOf(getApplicationSetting(Settings.default_map_lon.getKey()));
    }

    public double getZoom() {
        return Double.valueOf(getApplicationSetting(Settings.default_map_zoom.getKey()));
    }

    public void setLattitude(double value) {
        putApplicationSetting(Settings.default_map_lat.getKey(), String.valueOf(value));
    }

    public void setLongitude(double value) {
        putApplicationSetting(Settings.default_map_lon.getKey(), String.valueOf(value));
    }

    public void setZoom(double value) {
        putApplicationSetting(Settings.default_map_zoom.getKey(), String.valueOf(value));
    }

}
