/*
 * Stand-in for the host's request context: remembers the archive being unpacked.
 */
package kd.ebg.receipt.common.framework.context;

public class RequestContextUtils {
    private static final ThreadLocal<String> ZIP_NAME = new ThreadLocal<>();

    public static void setZipName(String zipName) {
        ZIP_NAME.set(zipName);
    }
}
