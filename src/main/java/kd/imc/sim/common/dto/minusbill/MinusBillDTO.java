// A negative bill ready for matching: the checked request plus its org and matching configuration.
package kd.imc.sim.common.dto.minusbill;

import kd.imc.bdm.common.dto.BillMatch.BillMatchVo;

public class MinusBillDTO extends BillMatchVo {
    private Long orgId;
    private MinusBillMatchConfig config;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public MinusBillMatchConfig getConfig() {
        return config;
    }

    public void setConfig(MinusBillMatchConfig config) {
        this.config = config;
    }
}
