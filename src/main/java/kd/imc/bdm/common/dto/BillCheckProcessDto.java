package kd.imc.bdm.common.dto;

/**
 * Carries how strictly a bill is checked: auto-issued bills must be complete enough to issue.
 */
public class BillCheckProcessDto {
    private final boolean autoIssue;

    public BillCheckProcessDto(boolean autoIssue) {
        this.autoIssue = autoIssue;
    }

    public boolean isAutoIssue() {
        return autoIssue;
    }
}
