package norvivex.dc.common;

import java.io.File;
import java.net.URISyntaxException;

public class PathUtils {

    /**
     * The folder holding the application's jar (or its classes folder).
     */
    public static String getInstallPath() {
        try {
            return new File(PathUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        } catch (URISyntaxException e) {
            return System.getProperty("user.dir");
        }
    }
}
