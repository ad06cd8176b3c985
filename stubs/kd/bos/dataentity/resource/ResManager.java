/*
 * Stand-in for the host platform's resource manager. The host looks a text up by key and project in
 * its language packs; this stand-in has no language packs, so it hands back the given text, formatted
 * with the arguments when there are any.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
