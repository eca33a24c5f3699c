/*
 * Accepts a JSON list of negative-bill matching requests, checks each one and fills in missing
 * master data. For each bill it resolves the seller organization, the buyer tax number and the
 * goods coding, then copies the result into a MinusBillDTO together with the matching
 * configuration found for its red reason. The whole list is checked before anything is written, so
 * the first failing bill ends the call and no record is saved. Only when every bill passes does it
 * generate one batch number and save one sim_billmatch_data record per bill with status "0". It
 * returns the batch number, which BillMatchResultServiceImpl later uses to look those records up.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillMatch.BillMatchResultResponseVo;
import kd.imc.bdm.common.dto.BillMatch.BillMatchVo;
import kd.imc.bdm.common.dto.BillMatch.MatchBillDetailVo;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.NumberGenerateUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.schedule.bill.NegativeBillMatchTask;

import org.apache.commons.collections.CollectionUtils;

public class BillMatchServiceImpl implements OpenApiService {

    /**
     * 控制策略
     */
    private static final String[] ctrlStrategy = {"7", "2", "1", "6", "5"};

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // 对源数据进行拆分
        List<BillMatchVo> billMatchVos = JSON.parseArray(requestVo.getData(), BillMatchVo.class);

        // A null or empty parsed list is rejected with BILL_MATCH_EMPTY before any lookup is made.
        if (CollectionUtils.isEmpty(billMatchVos)) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_EMPTY.getCode(), ApiErrCodeEnum.BILL_MATCH_EMPTY.getMsg());
        }
        List<MinusBillDTO> minusBillDTOs = Lists.newArrayListWithCapacity(0);

        for (BillMatchVo billMatchVo : billMatchVos) {
            // 检查匹配原始蓝票
            DynamicObject matchConfig = checkCtrlConfig(billMatchVo.getRedReason());

            // If no strategy code yields a configuration, the whole request fails, because saving
            // only starts after the loop.
            if (matchConfig == null) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("请先创建或完善-负数匹配原蓝票配置", "BillMatchServiceImpl_7", "imc-sim-formplugin"));
            }

            // The configuration is looked up and built before the field checks below, so a bill
            // whose red reason has no configuration fails even if its other fields are invalid.
            MinusBillMatchConfig minusBillMatchConfig = NegativeBillMatchTask.buildMatchConfigByDynamicObject(matchConfig);
            // 校验单据编号格式
            if (StringUtils.isEmpty(billMatchVo.getBillNo()) || !billMatchVo.getBillNo().matches("^[a-zA-Z0-9_-]+")) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("单据编号只能使用：数字、英文、下划线、-", "BillMatchServiceImpl_0", "imc-sim-formplugin"));
            }
            // 校验数据合理
            boolean isOrgEmpty = StringUtils.isEmpty(billMatchVo.getOrgCode());
            boolean isSallerTaxEmpty = StringUtils.isEmpty(billMatchVo.getSalerTaxNo());
            boolean isSallerNameEmpty = StringUtils.isEmpty(billMatchVo.getSellerName());

            boolean isBuyerTaxEmpty = StringUtils.isEmpty(billMatchVo.getBuyerTaxNo());
            boolean isBuyerNameEmpty = StringUtils.isEmpty(billMatchVo.getBuyerName());

            // The seller must be identifiable by at least one of organization code, seller tax
            // number or seller name, and the buyer by at least one of name or tax number.
            if (isOrgEmpty && isSallerTaxEmpty && isSallerNameEmpty) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("组织编号、销方名称、销方税号不能同时为空", "BillMatchServiceImpl_1", "imc-sim-formplugin"));
            }
            if (isBuyerNameEmpty && isBuyerTaxEmpty) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("购方名称、购方税号不能同时为空", "BillMatchServiceImpl_6", "imc-sim-formplugin"));
            }
            // 检验主数据
            long orgId;
            // This filter is only queried when an organization code is given; the other branches
            // build their own filters.
            QFilter filter = new QFilter("number", "=", billMatchVo.getOrgCode());
            // Seller resolution follows a fixed priority: organization code first, then seller tax
            // number, then seller name. Only the first field that is present is used to find
            // orgId.
            if (!isOrgEmpty) {
                DynamicObject orgObject = BusinessDataServiceHelper.loadSingle("bdm_org", String.join(",", "epinfo"), filter.toArray());
                if (orgObject == null) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("组织编号填写错误或未录入", "BillMatchServiceImpl_2", "imc-sim-formplugin"));
                }
                // A seller tax number sent together with an organization code must equal the tax
                // number of the organization's enterprise. The request value is then overwritten
                // with the organization's value, so a missing tax number is filled in.
                if (!isSallerTaxEmpty && !billMatchVo.getSalerTaxNo().equals(orgObject.getDynamicObject("epinfo").getString("number"))) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("组织编号与销方税号不匹配", "BillMatchServiceImpl_3", "imc-sim-formplugin"));
                }
                billMatchVo.setSalerTaxNo(orgObject.getDynamicObject("epinfo").getString("number"));
                orgId = (Long) orgObject.getPkValue();
            } else {
                if (!isSallerTaxEmpty) {
                    filter = new QFilter("number", "=", billMatchVo.getSalerTaxNo());
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", String.join(",", "org", "name"), filter.toArray());
                    if (dynamicObject == null) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("销方税号填写错误", "BillMatchServiceImpl_4", "imc-sim-formplugin"));
                    }
                    // Looks up the organizations bound to the enterprise found by tax number. If
                    // there is more than one, the choice is ambiguous and the caller must send the
                    // organization code.
                    DynamicObject[] orgObjects = BusinessDataServiceHelper.load("bdm_org", String.join(",", "epinfo"), new QFilter("epinfo", "=", dynamicObject.getLong("id")).toArray());
                    if (orgObjects.length > 1) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("此税号分配给多个组织使用，必须填写组织编码", "BillMatchServiceImpl_9", "imc-sim-formplugin"));
                    }
                    if (orgObjects.length == 0) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("此税号未分配给任何组织使用", "BillMatchServiceImpl_15", "imc-sim-formplugin"));
                    }
                    // Takes orgId from the first organization record returned.
                    orgId = DynamicObjectUtil.getDynamicObjectLongValue(orgObjects[0]);
                } else {
                    // With only a seller name, the enterprise is matched by name. Its number
                    // becomes the seller tax number and its org field supplies orgId.
                    filter = new QFilter("name", "=", billMatchVo.getSellerName());
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", String.join(",", "org", "number"), filter.toArray());
                    if (dynamicObject == null) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("销方名称填写错误", "BillMatchServiceImpl_5", "imc-sim-formplugin"));
                    }
                    billMatchVo.setSalerTaxNo(dynamicObject.getString("number"));
                    orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
                }
            }
            // Fills a missing buyer tax number from the invoice title registered under the buyer
            // name. If no title is found, the field stays empty.
            if (isBuyerTaxEmpty) {
                QFilter buyerFilter = new QFilter("name", "=", billMatchVo.getBuyerName());
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_inv_issue_title", "taxno", buyerFilter.toArray());
                if (dynamicObject != null) {
                    billMatchVo.setBuyerTaxNo(dynamicObject.getString("taxno"));
                }
            }
            // isBuyerTaxEmpty was computed from the request before the title lookup above, so for
            // these invoice types the check uses the tax number as it arrived.
            if ((InvoiceUtils.isSpecialInvoice(billMatchVo.getInvoiceType()) || InvoiceUtils.isAllESpecialInvoice(billMatchVo.getInvoiceType()))
                    && isBuyerTaxEmpty) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("专票购方税号不能为空", "BillMatchServiceImpl_8", "imc-sim-formplugin"));
            }
            // 校验明细数据
            for (MatchBillDetailVo item : billMatchVo.getItems()) {
                // Per item, a goods code or a goods name is required, and an amount is required.
                // Unit price and quantity must be given together or left out together. The XOR
                // makes price "10" with an empty quantity fail, while both empty passes.
                if (StringUtils.isEmpty(item.getGoodsCode()) && StringUtils.isEmpty(item.getGoodsName())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("明细商品名称与商品编码不能同时为空", "BillMatchServiceImpl_10", "imc-sim-formplugin"));
                }
                if (StringUtils.isEmpty(item.getUnitprice()) ^ StringUtils.isEmpty(item.getNum())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("明细单价与数量需同时为空或同时填写", "BillMatchServiceImpl_11", "imc-sim-formplugin"));
                }
                if (StringUtils.isEmpty(item.getAmount())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("明细金额必填", "BillMatchServiceImpl_12", "imc-sim-formplugin"));
                }
                // Without a code, the goods are found by name, and the name must match exactly one
                // goods record. A match is needed because the code fields are then taken from that
                // record.
                if (StringUtils.isEmpty(item.getGoodsCode())) {
                    DynamicObject[] goods = BusinessDataServiceHelper.load("bdm_goods_info", String.join(",", "number", "name", "taxcode"),
                            new QFilter("name", "=", item.getGoodsName()).toArray());
                    if (goods.length == 0) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("明细商品名称与商品编码未在系统中配置，请补充完整", "BillMatchServiceImpl_13", "imc-sim-formplugin"));
                    }
                    if (goods.length > 1) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("明细中商品名称对应多个商品，请填写商品编码", "BillMatchServiceImpl_14", "imc-sim-formplugin"));
                    }
                    // Replaces the caller's values with master data. The goods code becomes the
                    // tax code's mergecode, spbm becomes the goods number, and the name gets the
                    // tax code's short name as a prefix.
                    item.setGoodsCode(goods[0].getDynamicObject("taxcode").getString("mergecode"));
                    item.setSpbm(goods[0].getString("number"));
                    item.setGoodsName(formateGoodsName(goods[0].getString("name"), goods[0].getDynamicObject("taxcode").getString("simplename")));
                } else {
                    // A given code is matched against the goods number. If several records share
                    // it, the first one returned is used.
                    DynamicObject[] goods = BusinessDataServiceHelper.load("bdm_goods_info", String.join(",", "number", "name", "taxcode"),
                            new QFilter("number", "=", item.getGoodsCode()).toArray());
                    if (goods.length == 0) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("明细商品名称与商品编码未在系统中配置，请补充完整", "BillMatchServiceImpl_13", "imc-sim-formplugin"));
                    }
                    item.setGoodsName(formateGoodsName(goods[0].getString("name"), goods[0].getDynamicObject("taxcode").getString("simplename")));
                    item.setSpbm(goods[0].getString("number"));
                    item.setGoodsCode(goods[0].getDynamicObject("taxcode").getString("mergecode"));
                }
            }
            // The JSON round trip copies the enriched request, including the tax numbers and item
            // codes filled in above, into the DTO by property name. Fields the request does not
            // carry, orgId and the configuration, are set afterwards.
            MinusBillDTO minusBillDTO = JSON.parseObject(SerializationUtils.toJsonString(billMatchVo), MinusBillDTO.class);
            minusBillDTO.setOrgId(orgId);
            minusBillDTO.setConfig(minusBillMatchConfig);
            minusBillDTOs.add(minusBillDTO);
        }

        // One batch number, prefixed "BM", is shared by every bill in the request, so a single
        // result query returns them all.
        String batchNo = NumberGenerateUtil.generateByPrefixWithRandom("BM", "_", 4);
        for (MinusBillDTO minusBillDTO : minusBillDTOs) {
            DynamicObject matchBillObject = BusinessDataServiceHelper.newDynamicObject("sim_billmatch_data");
            matchBillObject.set("batchno", batchNo);
            matchBillObject.set("billno", minusBillDTO.getBillNo());
            // Status "0" is stored both on the record and inside the initial response JSON, and
            // the result service returns that JSON as is.
            matchBillObject.set("matchstatus", "0");
            // requestdata_tag keeps the full DTO, including orgId and the matching configuration,
            // as a JSON snapshot on the record.
            matchBillObject.set("requestdata_tag", SerializationUtils.toJsonString(minusBillDTO));
            BillMatchResultResponseVo billMatchResultResponseVo = new BillMatchResultResponseVo();
            billMatchResultResponseVo.setBillNo(minusBillDTO.getBillNo());
            billMatchResultResponseVo.setMatchStatus("0");
            matchBillObject.set("responsedata_tag", SerializationUtils.toJsonString(billMatchResultResponseVo));

            // Records are saved one at a time inside this loop, after all validation has passed.
            ImcSaveServiceHelper.save(matchBillObject);
        }

        return ResponseVo.success(batchNo);

    }

    /**
     * Adds the strategy code and red reason to the caller's enable filter. Results are sorted by
     * modifytime descending, so when several configurations match, the most recently modified one
     * is returned.
     */
    private DynamicObject findMatchConfig(QFilter qFilter, String ctrlstrategy, String redReason) {
        QFilter filter = new QFilter("ctrlstrategy", "=", ctrlstrategy);
        QFilter redReasonFilter = new QFilter("redreason", "=", redReason);
        DynamicObject[] configs = BusinessDataServiceHelper.load("bdm_match_ori_inv_setting", PropertieUtil.getAllPropertiesSplitByComma("bdm_match_ori_inv_setting"),
                filter.and(redReasonFilter).and(qFilter).toArray(), "modifytime DESC");
        if (configs.length == 0) {
            return null;
        }
        return configs[0];
    }

    /**
     * 判断是否有可用的匹配配置
     *
     * @return 返回匹配配置实体 / 返回空 标识无可用的配置
     */
    private DynamicObject checkCtrlConfig(String redReason) {
        QFilter qFilter = new QFilter("enable", "=", "1");

        // Tries each strategy in array order and stops at the first match. Null means no enabled
        // configuration exists for this red reason under any strategy.
        for (int i = 0; i < ctrlStrategy.length; i++) {
            DynamicObject match = findMatchConfig(qFilter, ctrlStrategy[i], redReason);
            if (match != null) {
                return match;
            } else if (i == ctrlStrategy.length - 1) {
                return null;
            }
        }
        return null;
    }

    /**
     * Builds the invoice goods name from the short name and the goods name; for example, name
     * "Pen" with short name "Stationery" gives "*Stationery*Pen".
     */
    private String formateGoodsName(String name, String simpleName) {
        return "*" + simpleName + "*" + name;
    }


}
