/*
 * Random identifiers: a dashless form of java.util.UUID and a batch number built from a timestamp.
 */
package kd.imc.bdm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

public final class UUID {
    private UUID() {
    }

    /** 32 hex characters, no dashes. */
    public static String randomUUID() {
        // Fully qualified, because this class's own name hides java.util.UUID.
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /** Batch number: yyyyMMddHHmmssSSS plus 4 random digits. */
    public static String getBatchNumber() {
        // %04d pads a random 7 to 0007, so the 17-character timestamp plus 4 digits gives 21
        // characters.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
                + String.format("%04d", ThreadLocalRandom.current().nextInt(10000));
    }
}
