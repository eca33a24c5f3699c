/*
 * Finds organisations by organisation number or by enterprise tax number, and builds seller data
 * from an organisation's enterprise. The tax-number path loads the enterprise first and then its
 * organisations. getSaleInfoByOrgDynamicObject reads epinfo from the organisation it is given, and
 * both lookups here select that field.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.model.SaleInfo;

import org.apache.commons.lang3.StringUtils;

/** Organization (bdm_org) and enterprise (bdm_enterprise_baseinfo, via epinfo) lookups. */
public final class TaxUtils {
    private TaxUtils() {
    }

    /** The organization with this number, or null. */
    public static DynamicObject getOrgDynamicObjectByOrgNumber(String orgNumber) {
        return BusinessDataServiceHelper.loadSingle("bdm_org", "id,number,name,epinfo",
                new QFilter("number", "=", orgNumber).toArray());
    }

    /** The main organization of the enterprise with this tax number, else any of its organizations, or null. */
    public static DynamicObject getOrgDynamicObjectByTaxNo(String taxNo) {
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "id",
                new QFilter("number", "=", taxNo).toArray());
        // An unknown tax number stops here, before any organisation is queried.
        if (enterprise == null) {
            return null;
        }
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org", "id,number,name,epinfo,enterprisemainorg",
                new QFilter("epinfo", "=", enterprise.getPkValue()).toArray());
        // The first organisation whose enterprisemainorg reads "1" wins; when none does, the first
        // loaded one is returned, in whatever order load gave them.
        for (DynamicObject org : orgs) {
            if ("1".equals(org.getString("enterprisemainorg"))) {
                return org;
            }
        }
        return orgs.length > 0 ? orgs[0] : null;
    }

    /** Seller data of the organization's enterprise; KDBizException when either is missing. */
    public static SaleInfo getSaleInfoByOrgDynamicObject(DynamicObject org) {
        // A null org and an org with no enterprise both end in the same exception.
        DynamicObject enterprise = org == null ? null : org.getDynamicObject("epinfo");
        if (enterprise == null) {
            throw new KDBizException(ResManager.loadKDString("未找到组织或组织对应的企业信息", "TaxUtils_0", "imc-bdm-common"));
        }
        SaleInfo saleInfo = new SaleInfo();
        saleInfo.setSaleTaxNo(enterprise.getString("number"));
        saleInfo.setSaleName(enterprise.getString("name"));
        // Only defaultdev is turned from null into ""; defaultterminal may still be null.
        saleInfo.setDefaultDev(StringUtils.defaultString(enterprise.getString("defaultdev")));
        saleInfo.setDefaultTerminal(enterprise.getString("defaultterminal"));
        return saleInfo;
    }
}
