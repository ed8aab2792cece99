package com.norvivex.recorder;

import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.WindowManager;
import com.norvivex.recorder.journal.StandardUserNotificationManger;
import com.norvivex.recorder.journal.UserNotificationManager;
import com.norvivex.recorder.network.ConnectionManager;
import com.norvivex.recorder.network.file.DownloadAttachmentManager;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.scene.effect.BoxBlur;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;

/**
 * Static fields initialize in declaration order on first access. The bundles must stay above the
 * constants read from them. A missing bundle or key fails class initialization for every user of
 * Globals.
 */
public class Globals {

    /**
     * Executor for simultaneous executing parallel threads.
     */
    public static final ExecutorService EXECUTOR_SERVICE = Executors.newCachedThreadPool();

    /**
     * Download attachment manager reference.
     */
    public static final DownloadAttachmentManager DOWNLOAD_ATTACHMENT_MANAGER = new DownloadAttachmentManager();

    /**
     * Bundles of the main values and English strings resources.
     */
    public static final ResourceBundle VALUES_BUNDLE = ResourceBundle.getBundle("values.values");
    /**
     * Always the English strings regardless of the default locale, unlike NOTIFICATION_BUNDLE,
     * which follows Locale.getDefault().
     */
    public static final ResourceBundle STRINGS_BUNDLE = ResourceBundle.getBundle("values.strings_en");

    /**
     * Static string constant with the recorder application name.
     */
    public static final String APP_NAME = STRINGS_BUNDLE.getString("app_name");

    /**
     * Main icon of T.Recorder application.
     */
    public static final Image MAIN_ICON = new Image(VALUES_BUNDLE.getString("main_icon_path"));

    /**
     * Main screen of T.Recorder application dimensions.
     */
    public static final double MIN_HEIGHT_STAGE = Long.parseLong(VALUES_BUNDLE.getString("min_height_stage"));
    /**
     * Values are parsed with Long.parseLong, so the bundle entries must be whole numbers; "600.5"
     * throws NumberFormatException. The result is then widened to double.
     */
    public static final double MIN_WIDTH_STAGE = Long.parseLong(VALUES_BUNDLE.getString("min_width_stage"));
    /**
     * Same rule as the other sizes: an integer entry in the values bundle, stored as a double.
     */
    public static final double KENWOOD_MIN_WIDTH_STAGE = Long.parseLong(VALUES_BUNDLE.getString("kenwood_min_width_stage"));

    /**
     * Frost effect for blurring the images.
     */
    public static final Effect FROST_EFFECT = new BoxBlur(10, 10, 3);

    /**
     * Global GUI window manager for the whole T.Recorder application.
     */
    public static final WindowManager WINDOW_MANAGER = new WindowManager();

    /**
     * A system notification manager. Used for errors notification etc.
     */
    public static final UserNotificationManager NOTIFICATION_MANAGER = new StandardUserNotificationManger();

    /**
     * Resource bundle for notification errors.
     */
    public static final ResourceBundle NOTIFICATION_BUNDLE = ResourceBundle.getBundle("lang.ErrorMessages", Locale.getDefault());

    /**
     * Date format for parsing from ISO 8601 format.
     */
    public static final String DATE_MASK = "yyyy-MM-dd'T'HH:mm:ssXXX";
    /**
     * XXX accepts offsets such as "Z" or "+02:00". Input with fractional seconds needs this mask,
     * since DATE_MASK has no field for them.
     */
    public static final String DATE_MASK_WITH_MS = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    /**
     * A constant value of the default T.Recorder port for connecting.
     */
    public static final int DEFAULT_RECORDER_PORT = 8082;
    /**
     * A constant value of the default gate port.
     */
    public static final int DEFAULT_GATE_PORT = 4000;

    /**
     * Status whether the casual user now recording some source calls.
     */
    public static boolean IS_ON_RECORDING = false;

    /**
     * A user name can not be reassigned to this casual user.
     */
    public static final String BANNED_USER_NAME = "recorder";

    /**
     * Common connection manager reference for communicating with the server.
     */
    public static ConnectionManager CONNECTION_MANAGER;

    /**
     * Current used server for connecting.
     */
    public static Server SERVER;

    /**
     * Whether video of group calls is merged.
     */
    public static boolean VIDEO_GROUP_CALLS_MERGE = true;
}
