// Matching of negative bills to original blue invoices; here only the configuration builder.
package kd.imc.sim.schedule.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;

public class NegativeBillMatchTask {

    public static MinusBillMatchConfig buildMatchConfigByDynamicObject(DynamicObject setting) {
        MinusBillMatchConfig config = new MinusBillMatchConfig();
        config.setId(setting.getLong("id"));
        config.setCtrlStrategy(setting.getString("ctrlstrategy"));
        config.setRedReason(setting.getString("redreason"));
        return config;
    }
}
