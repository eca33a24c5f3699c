package kd.imc.bdm.common.util;

import java.nio.charset.Charset;

public final class GBKUtils {
    private static final Charset GBK = Charset.forName("GBK");

    private GBKUtils() {
    }

    /** Byte length in GBK (a Chinese character counts 2); 0 for null. */
    public static int getGBKLength(String value) {
        return value == null ? 0 : value.getBytes(GBK).length;
    }
}
