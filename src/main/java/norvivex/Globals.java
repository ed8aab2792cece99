package norvivex;

import com.google.common.eventbus.EventBus;

import java.text.DateFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.dc.common.PathUtils;
import norvivex.dc.core.NorvivexDC;
import norvivex.dc.window.WindowsManager;
import norvivex.service.LanguageSettings;
import norvivex.service.NorvivexService;

/**
 * Objects shared by the whole dispatch console. Static fields initialise in declaration order.
 * The settings file's error path reads the two notification fields while NorvivexDC.SETTINGS is
 * still being built, so they come first and do not ask for the chosen language.
 */
public class Globals {

    /**
     * Errors that have no window to show in go to the log.
     */
    public static final Logger NOTIFICATION_MANAGER = LogManager.getLogger("norvivex.notifications");

    public static final ResourceBundle NOTIFICATION_BUNDLE = ResourceBundle.getBundle("bundles.Notifications", Locale.getDefault());

    public static final ExecutorService EXECUTOR_SERVICE = Executors.newCachedThreadPool();

    public static final EventBus EVENT_BUS = new EventBus();

    /**
     * UI strings in the chosen language, also handed to the FXML loaders.
     */
    public static final ResourceBundle mBundle = ResourceBundle.getBundle("bundles.Norvivex", getLocale());

    public static final String BIN_FOLDER = String.format("%s/bin", PathUtils.getInstallPath());

    public static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, getLocale());

    public static final WindowsManager WINDOWS_MANAGER = new WindowsManager();

    /**
     * Set by the start once NorvivexDC.SETTINGS exists: the plugins the service creates read their
     * settings and getLocale() in their static initialisers.
     */
    public static NorvivexService SERVICE;

    /**
     * The language chosen in the settings, or the default locale when it is unknown. Before
     * NorvivexDC.SETTINGS exists the setting's default is used.
     */
    public static Locale getLocale() {
        LanguageSettings settings = NorvivexDC.SETTINGS == null ? new LanguageSettings() : NorvivexDC.SETTINGS.getSettings(LanguageSettings.class);
        Locale locale = settings.createLocale(settings.getApplicationSetting(LanguageSettings.LANGUAGE_ID));
        return locale != null ? locale : Locale.getDefault();
    }
}
