package kd.imc.sim.billcenter.sys;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Implemented by a customer's approval flow; the class named by config APPROVAL_WORK_FLOW_CLASS is
 * created by its no-argument constructor and given the bills held for approval (validstate "0").
 */
public interface ExternalApprovalService {

    void dealOpenApprovalWorkFlowMethod(JSONObject param, DynamicObject[] originalBills);
}
