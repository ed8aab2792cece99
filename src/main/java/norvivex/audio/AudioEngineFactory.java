/*
 * Chooses the voice engine for the platform: the native engine on Windows or Mac, and the no-op
 * engine elsewhere. Any exception thrown while building the native engine is logged, and the no-op
 * engine is returned instead.
 */
package norvivex.audio;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.common.OsUtils;

public class AudioEngineFactory {

    private static final Logger LOGGER = LogManager.getLogger(AudioEngineFactory.class.getName());

    public static AudioEngine newAudioEngine() {
        try {
            return (OsUtils.isWindows() || OsUtils.isMac()) ? new NativeWindowsAudioEngine() : new DummyAudioEngine();
        } catch(Exception error) {
            LOGGER.error(ExceptionUtils.buildStackTrace(error));
            return new DummyAudioEngine();
        }
    }
}
