/*
 * Stand-in for the host's resource manager: the host looks up translations; this one returns the
 * given text.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
