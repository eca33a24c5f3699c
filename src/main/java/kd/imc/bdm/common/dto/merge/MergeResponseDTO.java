package kd.imc.bdm.common.dto.merge;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Merged bills (copies; the requested bills are left untouched) and, per merged bill number, the
 * numbers of the bills merged into it.
 */
public class MergeResponseDTO {
    private final List<DynamicObject> bills;
    private final Map<String, List<String>> billNoMap;

    public MergeResponseDTO(List<DynamicObject> bills, Map<String, List<String>> billNoMap) {
        this.bills = bills;
        this.billNoMap = billNoMap;
    }

    public List<DynamicObject> getBills() {
        return bills;
    }

    public Map<String, List<String>> getBillNoMap() {
        return billNoMap;
    }
}
