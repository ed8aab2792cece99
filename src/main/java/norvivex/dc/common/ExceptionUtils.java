package norvivex.dc.common;

public class ExceptionUtils {

    /**
     * The stack trace as text; a null throwable gives an empty string.
     */
    public static String buildStackTrace(Throwable throwable) {
        return org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(throwable);
    }
}
