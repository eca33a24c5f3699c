// Matching configuration taken from one bdm_match_ori_inv_setting record.
package kd.imc.sim.common.dto.minusbill;

/**
 * Plain mutable holder with no checks of its own; each field stays null until its setter runs, and
 * MinusBillDTO carries it as its config.
 */
public class MinusBillMatchConfig {
    private Long id;
    /**
     * ctrlStrategy and redReason are kept as raw strings, and nothing here checks them against any
     * code list.
     */
    private String ctrlStrategy;
    private String redReason;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCtrlStrategy() {
        return ctrlStrategy;
    }

    public void setCtrlStrategy(String ctrlStrategy) {
        this.ctrlStrategy = ctrlStrategy;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }
}
