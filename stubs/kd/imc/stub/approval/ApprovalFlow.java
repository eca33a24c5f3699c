// Stand-in for a customer's outside approval flow, named by config sim_approval/workflow_class: no network; it records
// the numbers of the bills handed to it for approval.
package kd.imc.stub.approval;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.sim.billcenter.sys.ExternalApprovalService;

public class ApprovalFlow implements ExternalApprovalService {
    public static final List<String> SUBMITTED = new ArrayList<>();

    @Override
    public void dealOpenApprovalWorkFlowMethod(JSONObject param, DynamicObject[] originalBills) {
        for (DynamicObject bill : originalBills) {
            SUBMITTED.add(bill.getString("billno"));
        }
    }
}
