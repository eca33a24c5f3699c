/*
 * toChinese rounds the amount to cents, splits it into yuan, jiao and fen, spells the yuan through
 * integerPart and then appends the smaller units with the zero and 整 rules.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Writes an amount in Chinese capitals, e.g. 1234.56 as 壹仟贰佰叁拾肆元伍角陆分. */
public class ConvertUpMoneyUtils {
    private static final String[] DIGITS = {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
    private static final String[] UNITS = {"", "拾", "佰", "仟"};
    private static final String[] SECTIONS = {"", "万", "亿", "兆"};

    public static String toChinese(String amount) {
        // Rounds HALF_UP to two places, so "0.005" becomes 0.01 and prints as 壹分.
        BigDecimal value = new BigDecimal(amount.trim()).setScale(2, RoundingMode.HALF_UP);
        // longValueExact throws ArithmeticException when the cent count does not fit in a long.
        long cents = value.abs().movePointRight(2).longValueExact();
        StringBuilder sb = new StringBuilder(value.signum() < 0 ? "负" : "");
        if (cents == 0) {
            // Zero returns here, before the 负 prefix built above is used.
            return "零元整";
        }
        long yuan = cents / 100;
        int jiao = (int) (cents / 10 % 10);
        int fen = (int) (cents % 10);
        if (yuan > 0) {
            sb.append(integerPart(Long.toString(yuan))).append('元');
        }
        if (jiao == 0 && fen == 0) {
            return sb.append('整').toString();
        }
        if (jiao > 0) {
            sb.append(DIGITS[jiao]).append('角');
        } else if (yuan > 0) {
            // A zero jiao after whole yuan is spoken as 零, e.g. 10.05 gives 壹拾元零伍分.
            sb.append('零');
        }
        if (fen > 0) {
            sb.append(DIGITS[fen]).append('分');
        }
        return sb.toString();
    }

    // Zeros inside the number collapse to one 零; a section of four zeros drops its unit (万/亿).
    private static String integerPart(String digits) {
        StringBuilder sb = new StringBuilder();
        boolean zero = false;
        int len = digits.length();
        for (int i = 0; i < len; i++) {
            int d = digits.charAt(i) - '0';
            int pos = len - 1 - i;
            if (d == 0) {
                zero = true;
            } else {
                if (zero) {
                    sb.append('零');
                }
                zero = false;
                sb.append(DIGITS[d]).append(UNITS[pos % 4]);
            }
            // At a section boundary (pos 4 or 8) the unit is added only when the up-to-four digits
            // ending here are not all zero, so 100000000 gives 壹亿 with no 万.
            if (pos % 4 == 0 && pos > 0 && Long.parseLong(digits.substring(Math.max(0, i - 3), i + 1)) > 0) {
                sb.append(SECTIONS[pos / 4]);
            }
        }
        return sb.toString();
    }
}
