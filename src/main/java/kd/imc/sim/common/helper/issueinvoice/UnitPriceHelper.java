package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.StringUtils;

/** Normalises unit price and quantity text. */
public final class UnitPriceHelper {
    private UnitPriceHelper() {
    }

    /**
     * Blank stays as it is; a number is returned in plain form without trailing zeros
     * ("12.500" -> "12.5", "1E+2" -> "100"); anything else throws, naming the field.
     */
    public static String getStrValue(String value, String name) {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        try {
            BigDecimal number = new BigDecimal(value.trim());
            return number.signum() == 0 ? "0" : number.stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s格式错误：%2$s", "UnitPriceHelper_0", "imc-sim-common"), name, value));
        }
    }
}
