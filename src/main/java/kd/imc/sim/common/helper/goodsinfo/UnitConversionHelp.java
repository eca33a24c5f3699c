package kd.imc.sim.common.helper.goodsinfo;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.BillDetailVo;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts a detail line from the unit it was pushed in to the invoice item's unit, using the
 * item's conversion rows (entry unitconversions {convunit, convrate}: 1 convunit = convrate units).
 */
public class UnitConversionHelp {

    /** Quantity is multiplied and price divided by the rate, so the amount is kept; no row, no change. */
    public void setUnitConversion(DynamicObject goods, BillDetailVo detail) {
        String unit = detail.getUnits();
        String goodsUnit = goods.getString("unit");
        if (StringUtils.isBlank(unit) || StringUtils.isBlank(goodsUnit) || unit.equals(goodsUnit)) {
            return;
        }
        for (DynamicObject row : goods.getDynamicObjectCollection("unitconversions")) {
            BigDecimal rate = row.getBigDecimal("convrate");
            if (!unit.equals(row.getString("convunit")) || rate == null || rate.signum() == 0) {
                continue;
            }
            if (StringUtils.isNotBlank(detail.getQuantity())) {
                detail.setQuantity(new BigDecimal(detail.getQuantity().trim()).multiply(rate).stripTrailingZeros().toPlainString());
            }
            if (StringUtils.isNotBlank(detail.getPrice())) {
                detail.setPrice(new BigDecimal(detail.getPrice().trim()).divide(rate, 8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
            }
            detail.setUnits(goodsUnit);
            return;
        }
    }
}
