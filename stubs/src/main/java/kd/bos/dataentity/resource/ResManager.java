package kd.bos.dataentity.resource;

/**
 * Stand-in for the platform's resource texts (stubs/): the given text, formatted with the args.
 */
public class ResManager {

    /**
     * Here resId and project are ignored and the given text returns; the platform looks the text
     * up by resId.
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
