package kd.imc.sim.common.helper.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/** Batch lookup of the organisation's enabled invoice items (bdm_goods_info). */
public final class GoodsInfoCacheHelper {
    private GoodsInfoCacheHelper() {
    }

    /**
     * Items whose field ("name" or "number") is one of values, keyed by that field's value; blank
     * values are ignored and, of several items with one value, the lowest number wins.
     */
    public static Map<String, DynamicObject> getGoodsInfo(String field, Long orgId, Set<String> values) {
        Set<String> keys = values.stream().filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        Map<String, DynamicObject> result = new HashMap<>(keys.size());
        if (keys.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("org", "=", orgId).and("enable", "=", "1").and(field, "in", keys);
        for (DynamicObject goods : BusinessDataServiceHelper.load("bdm_goods_info",
                "number,name,taxcode,specification,unit,taxrate,privilegeflag,privilegecontent",
                filter.toArray(), "number asc")) {
            result.putIfAbsent(goods.getString(field), goods);
        }
        return result;
    }
}
