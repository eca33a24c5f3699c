package kd.imc.sim.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class MathUtils {
    private MathUtils() {
    }

    public static boolean bigDecimalIsNegativeValue(BigDecimal value) {
        return value != null && value.signum() < 0;
    }

    public static boolean isNullOrZero(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    /** Null counts as zero. */
    public static boolean isZero(BigDecimal value) {
        return isNullOrZero(value);
    }

    /** Tax-inclusive amount of a net amount: amount * (1 + taxRate), 2 places half up. */
    public static BigDecimal notIncludeTaxConvertToHs(BigDecimal amount, BigDecimal taxRate) {
        return amount.multiply(BigDecimal.ONE.add(taxRate)).setScale(2, RoundingMode.HALF_UP);
    }
}
