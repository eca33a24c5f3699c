/*
 * Loads one bill-center record by any single field together with its source system, selecting
 * every header and entry property.
 */
package kd.imc.sim.billcenter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 账单中心单据（sim_isomerism_bill_data）的公共查询
 */
public class BillCenterInvoiceCommonService {
    private static final String BILL_CENTER = "sim_isomerism_bill_data";

    /**
     * 按来源系统和某个字段的值加载一张账单（含发票分录）
     * @param field 字段名，如 billno
     * @param value 字段值
     * @param systemCode 来源系统
     * @return 账单，值为空或找不到时为null
     */
    public DynamicObject dealCheckBillCenterDataMethod(String field, String value, String systemCode) {
        // A blank value returns null without a query, so a missing key cannot match some record
        // whose field is empty.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        // field is used as a column name just as given; system_code is always added, so the same
        // bill number from two systems is not mixed up.
        QFilter filter = new QFilter(field, "=", value).and("system_code", "=", systemCode);
        return BusinessDataServiceHelper.loadSingle(BILL_CENTER,
                PropertieUtil.getAllPropertiesSplitByComma(BILL_CENTER, true), filter.toArray());
    }
}
