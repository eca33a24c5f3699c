package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.util.MaterialInfoUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Fills pushed detail lines from invoice items (bdm_goods_info), found directly by item code/name
 * or through the material mapping bdm_material_mapping {org, materialnumber, materialname,
 * materialtype, isdefault, goods}.
 */
public class MaterialToGoodsInfoHelp {
    private static final Log LOGGER = LogFactory.getLog(MaterialToGoodsInfoHelp.class);

    private MaterialToGoodsInfoHelp() {
    }

    /** sim parameter: complete blank detail fields from the item of the same code or name. */
    public static boolean getCompletion(Long orgId) {
        return SystemParameterHelper.getSimParameterBoolean(orgId, "goods_completion");
    }

    /** sim parameter: completion also fills the privilege (policy) flag and content. */
    public static boolean getCompletionPolicylogo(Long orgId) {
        return SystemParameterHelper.getSimParameterBoolean(orgId, "goods_completion_policylogo");
    }

    /** True when some bill matches by default material, so the mapping must be loaded. */
    public static boolean getLoadTag(List<BillVo> bills) {
        return bills.stream().anyMatch(b -> GoodsInfoConstant.PushMatchRulesEnum.DEFAULT_MATERIAL.getCode().equals(b.getPushMatchRules()));
    }

    /**
     * Caches, per thread in MaterialInfoUtil, the item mapped to each material number and name the
     * details carry (detail code/name are material number/name); reload drops the cache first.
     */
    public static void instanceMaterialInfoUtilByBillList(List<BillVo> bills, Long orgId, boolean reload) {
        if (reload) {
            MaterialInfoUtil.clear();
        }
        Set<String> numbers = new HashSet<>();
        Set<String> names = new HashSet<>();
        for (BillVo bill : bills) {
            for (BillDetailVo detail : bill.getBillDetail()) {
                if (StringUtils.isNotBlank(detail.getGoodsCode()) && MaterialInfoUtil.get(cacheKey(orgId, "N", detail.getGoodsCode())) == null) {
                    numbers.add(detail.getGoodsCode());
                }
                if (StringUtils.isNotBlank(detail.getGoodsName()) && MaterialInfoUtil.get(cacheKey(orgId, "M", detail.getGoodsName())) == null) {
                    names.add(detail.getGoodsName());
                }
            }
        }
        if (numbers.isEmpty() && names.isEmpty()) {
            return;
        }
        for (DynamicObject row : queryMappings(orgId, new QFilter("materialnumber", "in", numbers).or("materialname", "in", names))) {
            DynamicObject goods = row.getDynamicObject("goods");
            if (goods != null) {
                MaterialInfoUtil.put(cacheKey(orgId, "N", row.getString("materialnumber")), goods);
                MaterialInfoUtil.put(cacheKey(orgId, "M", row.getString("materialname")), goods);
            }
        }
    }

    /** The cached item of the material number, else of the material name; null when unmapped. */
    public static DynamicObject getGoodInfoByMaterial(BillVo bill, String goodsCode, String goodsName, Long orgId) {
        DynamicObject goods = MaterialInfoUtil.get(cacheKey(orgId, "N", goodsCode));
        if (goods == null) {
            goods = MaterialInfoUtil.get(cacheKey(orgId, "M", goodsName));
        }
        if (goods == null) {
            LOGGER.info(String.format("单据%s物料%s/%s未映射开票项", bill.getBillNo(), goodsCode, goodsName));
        }
        return goods;
    }

    /**
     * Material number (+ type) -> item for the details of default-material bills; a blank type
     * takes the material's default mapping, else its first one.
     */
    public static Map<String, DynamicObject> loadPushGoodsInfoData(Long orgId, List<BillVo> bills) {
        Set<String> numbers = new HashSet<>();
        for (BillVo bill : bills) {
            if (GoodsInfoConstant.PushMatchRulesEnum.DEFAULT_MATERIAL.getCode().equals(bill.getPushMatchRules())) {
                bill.getBillDetail().forEach(d -> numbers.add(d.getGoodsCode()));
            }
        }
        Map<String, DynamicObject> data = new HashMap<>(numbers.size());
        for (DynamicObject row : queryMappings(orgId, new QFilter("materialnumber", "in", numbers))) {
            DynamicObject goods = row.getDynamicObject("goods");
            if (goods != null) {
                data.putIfAbsent(mappingKey(row.getString("materialnumber"), row.getString("materialtype")), goods);
                data.putIfAbsent(mappingKey(row.getString("materialnumber"), null), goods);
            }
        }
        return data;
    }

    /** The item mapped to the detail's material under the default-material rule; null otherwise. */
    public static DynamicObject getMappingGoodsInfo(BillDetailVo detail, String pushMatchRules, Map<String, DynamicObject> pushGoodsInfoData) {
        if (!GoodsInfoConstant.PushMatchRulesEnum.DEFAULT_MATERIAL.getCode().equals(pushMatchRules)) {
            return null;
        }
        return pushGoodsInfoData.get(mappingKey(detail.getGoodsCode(), detail.getMaterialType()));
    }

    /**
     * Finds the item by code, else by name. Without completion the item's values replace the
     * detail's (privilege flag included); with it only blank fields are filled, the privilege flag
     * only when completionPolicylogo.
     */
    public static void fillInGoodsInfo(BillDetailVo detail, Map<String, DynamicObject> goodsNameMap, Map<String, DynamicObject> goodsCodeMap,
                                       boolean completion, boolean completionPolicylogo) {
        DynamicObject goods = goodsCodeMap.get(detail.getGoodsCode());
        if (goods == null) {
            goods = goodsNameMap.get(detail.getGoodsName());
        }
        if (goods != null) {
            fill(detail, goods, !completion, !completion || completionPolicylogo);
        }
    }

    /** Fills the detail from a mapped item: fillValueRule "1" lets the item win, otherwise only blanks are filled. */
    public static void setDetail(BillDetailVo detail, DynamicObject goods, String fillValueRule) {
        fill(detail, goods, "1".equals(fillValueRule), true);
    }

    private static void fill(BillDetailVo detail, DynamicObject goods, boolean cover, boolean privilege) {
        if (cover || StringUtils.isBlank(detail.getGoodsName())) {
            detail.setGoodsName(goods.getString("name"));
        }
        if (cover || StringUtils.isBlank(detail.getGoodsCode())) {
            detail.setGoodsCode(goods.getString("number"));
        }
        DynamicObject taxCode = goods.getDynamicObject("taxcode");
        if (taxCode != null && (cover || StringUtils.isBlank(detail.getRevenueCode()))) {
            detail.setRevenueCode(taxCode.getString("mergecode"));
            detail.setRevenueName(taxCode.getString("simplename"));
        }
        if (cover || StringUtils.isBlank(detail.getSpecification())) {
            detail.setSpecification(goods.getString("specification"));
        }
        // A pushed unit belongs to the pushed quantity, so only unit conversion may replace it.
        if (StringUtils.isBlank(detail.getUnits())) {
            detail.setUnits(goods.getString("unit"));
        }
        BigDecimal taxRate = goods.getBigDecimal("taxrate");
        if (taxRate != null && (cover || StringUtils.isBlank(detail.getTaxRate()))) {
            detail.setTaxRate(taxRate.signum() == 0 ? "0" : taxRate.stripTrailingZeros().toPlainString());
        }
        if (privilege && (cover || detail.getPrivilegeFlag() == null)) {
            detail.setPrivilegeFlag(goods.getInt("privilegeflag"));
            detail.setPrivilegeContent(goods.getString("privilegecontent"));
        }
    }

    private static DynamicObject[] queryMappings(Long orgId, QFilter condition) {
        // Default mappings first, so they win the putIfAbsent above.
        return BusinessDataServiceHelper.load("bdm_material_mapping", "materialnumber,materialname,materialtype,isdefault,goods",
                new QFilter("org", "=", orgId).and(condition).toArray(), "isdefault desc");
    }

    private static String cacheKey(Long orgId, String kind, String value) {
        return orgId + "#" + kind + "#" + value;
    }

    private static String mappingKey(String number, String type) {
        return number + "#" + StringUtils.defaultString(type);
    }
}
