package norvivex.dc.common;

import org.apache.commons.lang3.SystemUtils;

public class OsUtils {

    public static boolean isWindows() {
        return SystemUtils.IS_OS_WINDOWS;
    }

    public static boolean isMac() {
        return SystemUtils.IS_OS_MAC;
    }

    public static boolean isUnix() {
        return SystemUtils.IS_OS_UNIX;
    }

    public static String getOS() {
        return getOsName();
    }

    public static String getOsName() {
        return SystemUtils.OS_NAME;
    }

    public static String getOsVersion() {
        return SystemUtils.OS_VERSION;
    }
}
