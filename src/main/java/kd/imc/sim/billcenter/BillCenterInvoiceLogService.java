/*
 * Writes and reads bill-center operation log records. Saving fills a new record from the
 * parameters, stamps it with the current time and stores it at once. Loading selects all header
 * properties for whatever filter the caller passes.
 */
package kd.imc.sim.billcenter;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 账单中心操作日志（sim_bill_log）
 */
public class BillCenterInvoiceLogService {
    private static final String BILL_LOG = "sim_bill_log";

    /**
     * 按操作类型保存一条日志
     * @param systemCode 来源系统
     * @param opType 操作类型，见 BillCenterLogEnum
     * @param billNo 账单号
     * @param innerParam 内部参数（JSON文本）
     * @param outerParam 外部参数（JSON文本），可为空
     * @return 保存的日志
     */
    public DynamicObject dealSaveInterfaceLogDataByType(String systemCode, String opType, String billNo,
                                                        String innerParam, String outerParam) {
        // newDynamicObject only builds the record in memory; nothing is stored until the save
        // below.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(BILL_LOG);
        log.set("system_code", systemCode);
        log.set("operate_type", opType);
        log.set("billno", billNo);
        log.set("inner_param_tag", innerParam);
        log.set("outer_param_tag", outerParam);
        // createtime comes from the server clock at save time, not from the caller.
        log.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
        return log;
    }

    /**
     * 按条件加载一条日志
     * @param qFilter 条件
     * @return 日志，没有时为null
     */
    public DynamicObject dealLoadInvoiceLogByCondition(QFilter qFilter) {
        // Header properties only, so no entry data is loaded on the returned log; a null qFilter
        // throws NullPointerException on toArray().
        return BusinessDataServiceHelper.loadSingle(BILL_LOG,
                PropertieUtil.getAllPropertiesSplitByComma(BILL_LOG, false), qFilter.toArray());
    }
}
