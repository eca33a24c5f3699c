package kd.imc.bdm.common.dto.split;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One bill to split into invoices, its split rule ("bdm_inv_split_rule_strate", may be null) and
 * the merge map of bill numbers.
 */
public class SplitRequestDTO {
    private DynamicObject bill;
    private DynamicObject ruleObj;
    private Map<String, List<String>> billNoMap;

    public DynamicObject getBill() {
        return bill;
    }

    public void setBill(DynamicObject bill) {
        this.bill = bill;
    }

    public DynamicObject getRuleObj() {
        return ruleObj;
    }

    public void setRuleObj(DynamicObject ruleObj) {
        this.ruleObj = ruleObj;
    }

    public Map<String, List<String>> getBillNoMap() {
        return billNoMap;
    }

    public void setBillNoMap(Map<String, List<String>> billNoMap) {
        this.billNoMap = billNoMap;
    }
}
