package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Tax devices (bdm_equipment {equipmentno, equipmenttype, taxno, org, isdefault, disen, invoicetypes});
 * disen "1" is enabled, "0" disabled; invoicetypes lists the supported types, blank for all.
 */
public final class EquipmentUtil {
    private static final String FIELDS = "equipmentno,equipmenttype,taxno,org,isdefault,disen,invoicetypes";

    private EquipmentUtil() {
    }

    /** The seller's device with this number, enabled or not; null when absent. */
    public static DynamicObject getEquipmentDynamicObjectByDevNo(String devNo, String taxNo) {
        return BusinessDataServiceHelper.loadSingle("bdm_equipment", FIELDS,
                new QFilter("equipmentno", "=", devNo).and("taxno", "=", taxNo).toArray());
    }

    /** The organisation's enabled default device, or null. */
    public static DynamicObject getDefaultEquipmentByOrgDynamicObject(DynamicObject org) {
        if (org == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("bdm_equipment", FIELDS,
                new QFilter("org", "=", org.getPkValue()).and("isdefault", "=", Boolean.TRUE)
                        .and("disen", "=", "1").toArray());
    }

    /**
     * A random enabled device of the organisation whose type is in eqType (comma list, or "ALL"
     * for any) and which supports invoiceType; null when none qualifies.
     */
    public static DynamicObject getRandomActiveEquipmentByOrgDynamicObject(DynamicObject org, String eqType, String invoiceType) {
        if (org == null) {
            return null;
        }
        QFilter filter = new QFilter("org", "=", org.getPkValue()).and("disen", "=", "1");
        if (!"ALL".equalsIgnoreCase(eqType)) {
            filter.and("equipmenttype", "in", Arrays.asList(eqType.split(",")));
        }
        List<DynamicObject> candidates = new ArrayList<>();
        for (DynamicObject eq : BusinessDataServiceHelper.load("bdm_equipment", FIELDS, filter.toArray())) {
            String types = eq.getString("invoicetypes");
            if (StringUtils.isBlank(types) || StringUtils.isBlank(invoiceType)
                    || Arrays.asList(types.split(",")).contains(invoiceType)) {
                candidates.add(eq);
            }
        }
        return candidates.isEmpty() ? null : candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
    }
}
