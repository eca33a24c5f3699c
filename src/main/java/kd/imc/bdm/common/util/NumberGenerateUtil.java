/*
 * Builds time-stamped document numbers that end in a run of random digits.
 */
package kd.imc.bdm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

public class NumberGenerateUtil {

    /** prefix + yyyyMMddHHmmssSSS + separator + randomLength random digits, e.g. BM20240102030405006_0427. */
    public static String generateByPrefixWithRandom(String prefix, String separator, int randomLength) {
        // SimpleDateFormat is not thread-safe, so a new one is made per call; two calls in the
        // same millisecond differ only in the random tail.
        StringBuilder sb = new StringBuilder(prefix).append(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())).append(separator);
        for (int i = 0; i < randomLength; i++) {
            // Each digit is drawn on its own from 0 to 9; a randomLength of 0 or less leaves the
            // number ending in the separator.
            sb.append(ThreadLocalRandom.current().nextInt(10));
        }
        return sb.toString();
    }
}
