// Stand-in for the host platform: string helpers.
package kd.bos.dataentity.utils;

/**
 * isBlank accepts any object, testing its trimmed toString; join separates items without a
 * trailing separator.
 */
public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String trimToEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    public static String join(Object[] items, String separator) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            s.append(i == 0 ? "" : separator).append(items[i]);
        }
        return s.toString();
    }
}
