// Stand-in for the host platform: resource texts; returns the text it is given.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String system, Object... args) {
        return text;
    }
}
