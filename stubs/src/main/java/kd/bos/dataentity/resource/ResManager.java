// Stand-in for the host platform's resource texts: returns the given text, formatted.
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return format(text, args);
    }

    public static String loadResFormat(String text, String key, String project, Object... args) {
        return format(text, args);
    }

    /** Fills "%1".."%9" with the arguments, then any String.format placeholders. */
    static String format(String text, Object[] args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        String s = text;
        for (int i = args.length; i >= 1; i--) {
            s = s.replaceAll("%" + i + "(?![$0-9])", java.util.regex.Matcher.quoteReplacement(String.valueOf(args[i - 1])));
        }
        if (s.matches("(?s).*%(\\d+\\$)?[sd].*")) {
            s = String.format(s, args);
        }
        return s;
    }
}
