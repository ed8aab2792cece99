/*
 * Stores a window's position and size between runs as a semicolon-separated text setting keyed by
 * id, and puts them back on request. start registers one shared listener on the window's x, y,
 * width and height. Every change restarts a short timer, and save runs only when that timer fires.
 * Both save and restore first parse the stored text into the maxed flag and the screen and window
 * rectangles, so a setting that does not parse blocks both. restore applies the window rectangle
 * only while the screen it recorded still exists with identical bounds.
 */
package norvivex.dc;

import java.text.ParseException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Window;

import norvivex.dc.core.NorvivexDC;
import norvivex.service.WindowSettings;

@SuppressWarnings({"DefaultLocale", "WeakerAccess"})
public class FrameState {
    // Debounce window: a drag that fires many move events less than 300 ms apart ends in a single
    // save, 300 ms after the last event.
    private static final double DELAY = 300.0; // ms time window for saving changes

    private final Window window;
    private final String id;
    // One listener instance is kept so that removeListeners detaches exactly what setupListeners
    // attached.
    private final ChangeListener<Number> listener;

    // Parsed stored state. maxed is only ever read from the setting and written back unchanged,
    // since save never takes it from the window.
    private boolean maxed;
    private Rectangle2D screenBounds;
    private Rectangle2D windowBounds;

    private Timeline saveTimeline;

    public FrameState(Window window, String id) {
        super();
        this.window = window;
        this.id = id;
        listener = (observable, oldValue, newValue) -> scheduleSave();
    }

    // start/stop restore/save tracking (run on the FX Application Thread)

    public void start() {
        // Listener changes are queued to the FX Application Thread, so start returns before
        // tracking begins. stop is queued the same way and so runs after an earlier start.
        Platform.runLater(this::setupListeners);
    }

    public void stop() {
        Platform.runLater(this::removeListeners);
    }

    // Accepts text with at least nine semicolon-separated tokens whose second to ninth tokens
    // parse as doubles. Extra tokens are ignored. The first token is never rejected, because
    // Boolean.parseBoolean treats anything but true as false. A null string returns false through
    // the NullPointerException.
    public static boolean isValid(String s) {
        try {
            StringTokenizer st = new StringTokenizer(s, ";");
            Boolean.parseBoolean(st.nextToken());
            Double.parseDouble(st.nextToken());
            Double.parseDouble(st.nextToken());
            Double.parseDouble(st.nextToken());
            Double.parseDouble(st.nextToken());
            Double.parseDouble(st.nextToken());
            Double.parseDouble(st.nextToken());
            Double.parseDouble(st.nextToken());
            Double.parseDouble(st.nextToken());
        } catch (NoSuchElementException | NullPointerException | NumberFormatException exception) {
            return false;
        }
        return true;
    }

    /**
     * restore frame state from the stored settings
     *
     * @param resize whether or not the frame should be resized during restore
     */
    public void restore(boolean resize) {
        WindowSettings ws = NorvivexDC.SETTINGS.getSettings(WindowSettings.class);
        // parse state from text representation
        try {
            // A missing or malformed setting leaves the window untouched.
            parseState(ws.getApplicationSetting(0, id));
        } catch (ParseException e) {
            return;
        }
        // check if state contains a valid screen for the window
        boolean screenValid = false;
        List<Screen> lScreens = Screen.getScreens();
        for (Screen scr : lScreens) {
            // Rectangle2D equality compares all four values, so if a screen's resolution or origin
            // changed after saving, the whole stored state is ignored.
            if (scr.getBounds().equals(getScreenBounds())) {
                screenValid = true;
                break;
            }
        }
        if (screenValid) {
            // update window from own state
            if (!isMaxed()) {
                Rectangle2D r = getWindowBounds();
                window.setX(r.getMinX());
                window.setY(r.getMinY());
                if (resize) {
                    window.setWidth(r.getWidth());
                    window.setHeight(r.getHeight());
                }
            }
        }
    }

    public void save() {
        WindowSettings ws = NorvivexDC.SETTINGS.getSettings(WindowSettings.class);
        // save state only if the stored state can be parsed
        try {
            // determine screen on which most of the window resides
            Screen scr = getDominantScreen();
            // A window lying off every screen gives null, and then nothing is saved.
            if (scr != null) {
                // parse state from text representation
                parseState(ws.getApplicationSetting(0, id));
                // save state to text representation
                setWindowBounds(new Rectangle2D(window.getX(), window.getY(), window.getWidth(), window.getHeight()));
                setScreenBounds(scr.getBounds());
                ws.putApplicationSetting(0, id, toString());
            }
        } catch (ParseException e) {
        }
    }

    private void setupListeners() {
        window.widthProperty().addListener(listener);
        window.heightProperty().addListener(listener);
        window.xProperty().addListener(listener);
        window.yProperty().addListener(listener);
    }

    private void removeListeners() {
        window.widthProperty().removeListener(listener);
        window.heightProperty().removeListener(listener);
        window.xProperty().removeListener(listener);
        window.yProperty().removeListener(listener);
    }

    private void scheduleSave() {
        // Stopping the pending timeline before replacing it is what folds a burst of changes into
        // one save. Without it, each change would save once.
        if (saveTimeline != null) saveTimeline.stop();
        saveTimeline = new Timeline(new KeyFrame(javafx.util.Duration.millis(DELAY), event -> {
            save();
        }));
        saveTimeline.play();
    }

    // The token order matches what toString writes: maxed, then screen x, y, width and height,
    // then window x, y, width and height. Fields are assigned as tokens parse, so a failure
    // partway through can leave maxed or screenBounds already updated when the exception is
    // thrown.
    private void parseState(String s) throws ParseException {
        try {
            StringTokenizer st = new StringTokenizer(s, ";");
            maxed = Boolean.parseBoolean(st.nextToken());
            screenBounds = new Rectangle2D(Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()));
            windowBounds = new Rectangle2D(Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()));
        } catch (NoSuchElementException | NullPointerException | NumberFormatException exception) {
            throw new ParseException("s", 0);
        }
    }

    private Screen getDominantScreen() {
        // Returns the first of the screens that intersect the window's current rectangle, or null
        // when none does.
        List<Screen> lScreens = Screen.getScreensForRectangle(window.getX(), window.getY(), window.getWidth(), window.getHeight());
        return (lScreens.isEmpty()) ? null : lScreens.get(0);
    }

    @Override
    public String toString() {
        // Example: a window at 100,50 sized 800x600 on a 1920x1080 screen at the origin, with
        // maxed false, gives false;0.0;0.0;1920.0;1080.0;100.0;50.0;800.0;600.0.
        return String.valueOf(maxed) +
                ";" + screenBounds.getMinX() +
                ";" + screenBounds.getMinY() +
                ";" + screenBounds.getWidth() +
                ";" + screenBounds.getHeight() +
                ";" + windowBounds.getMinX() +
                ";" + windowBounds.getMinY() +
                ";" + windowBounds.getWidth() +
                ";" + windowBounds.getHeight();
    }

    private boolean isMaxed() {
        return maxed;
    }

    private void setMaxed(boolean maxed) {
        this.maxed = maxed;
    }

    private Rectangle2D getScreenBounds() {
        return screenBounds;
    }

    private void setScreenBounds(Rectangle2D screenBounds) {
        this.screenBounds = screenBounds;
    }

    private Rectangle2D getWindowBounds() {
        return windowBounds;
    }

    private void setWindowBounds(Rectangle2D windowBounds) {
        this.windowBounds = windowBounds;
    }

}
