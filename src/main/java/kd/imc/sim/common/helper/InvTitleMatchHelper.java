package kd.imc.sim.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillVo;

import org.apache.commons.lang3.StringUtils;

/**
 * Buyer matching against the seller organisation's invoice titles (bdm_inv_issue_title {org,
 * name, taxno, addresstel, bankaccount, asstactname}); asstactname is the customer name the
 * business system uses for that title.
 */
public final class InvTitleMatchHelper {
    private InvTitleMatchHelper() {
    }

    /** With title mapping on, a buyer sent under a title's customer name takes that title's name. */
    public static void setAsstactInfo(List<BillVo> bills, boolean isOpenTitleMapping) {
        if (!isOpenTitleMapping) {
            return;
        }
        Map<String, DynamicObject> titles = loadTitles(bills, "asstactname");
        for (BillVo bill : bills) {
            DynamicObject title = titles.get(bill.getOrgId() + "#" + bill.getBuyerName());
            if (title != null) {
                bill.setBuyerName(title.getString("name"));
            }
        }
    }

    /**
     * Matches each buyer name to a title. With title mapping on the title's tax number, address
     * and bank replace the sent ones; otherwise they only fill blanks.
     */
    public static void matchInvTitle(List<BillVo> bills, boolean isOpenTitleMapping) {
        Map<String, DynamicObject> titles = loadTitles(bills, "name");
        for (BillVo bill : bills) {
            DynamicObject title = titles.get(bill.getOrgId() + "#" + bill.getBuyerName());
            if (title == null) {
                continue;
            }
            if (isOpenTitleMapping || StringUtils.isBlank(bill.getBuyerTaxpayerId())) {
                bill.setBuyerTaxpayerId(title.getString("taxno"));
            }
            if (isOpenTitleMapping || StringUtils.isBlank(bill.getBuyerAddressAndTel())) {
                bill.setBuyerAddressAndTel(title.getString("addresstel"));
            }
            if (isOpenTitleMapping || StringUtils.isBlank(bill.getBuyerBankAndAccount())) {
                bill.setBuyerBankAndAccount(title.getString("bankaccount"));
            }
        }
    }

    /** Titles whose field equals a bill's buyer name, keyed "orgId#value"; the first per key wins. */
    private static Map<String, DynamicObject> loadTitles(List<BillVo> bills, String field) {
        Map<String, DynamicObject> result = new HashMap<>();
        Map<Long, Set<String>> namesByOrg = bills.stream().filter(b -> StringUtils.isNotBlank(b.getBuyerName()))
                .collect(Collectors.groupingBy(BillVo::getOrgId, Collectors.mapping(BillVo::getBuyerName, Collectors.toSet())));
        namesByOrg.forEach((orgId, names) -> {
            for (DynamicObject title : BusinessDataServiceHelper.load("bdm_inv_issue_title",
                    "name,taxno,addresstel,bankaccount,asstactname",
                    new QFilter("org", "=", orgId).and(field, "in", names).toArray())) {
                result.putIfAbsent(orgId + "#" + title.getString(field), title);
            }
        });
        return result;
    }
}
