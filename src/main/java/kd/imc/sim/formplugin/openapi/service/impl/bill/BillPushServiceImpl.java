/*
 * Turns open-API calls into invoice application bills ("sim_original_bill") or, for the
 * "BILL.PREVIEW" interface, into preview records. processer parses BillVo objects, or reloads
 * saved bills by number for a preview, and makes two passes over them. The first pass resolves
 * organisation, device, permission and repeat status. The second validates each bill, applies
 * whole-bill discounts, fills red-invoice references and converts it to a DynamicObject. Push mode
 * saves, runs risk control and auto-issues the keys gathered by warpDataByAutoInvoice; preview
 * mode ends in billPreviewDataHandle. A distributed lock taken from the first bill is held
 * throughout and released in finally.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.constant.ApiConfig;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvItemSettingConstant;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillPreviewVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.allelespecial.BillBuildInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateLeaseInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.InvItemConfigHelper;
import kd.imc.bdm.common.helper.InvTitleSettingHelper;
import kd.imc.bdm.common.helper.IssuePolicyHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.ConvertUpMoneyUtils;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceQueryUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.file.fpy.model.pdf.fedi.FullDigitalEInvoice;
import kd.imc.bdm.helper.ThirdOrgHelper;
import kd.imc.sim.billcenter.sys.ExternalApprovalService;
import kd.imc.sim.common.billpreview.BillPreviewData;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.InvTitleMatchHelper;
import kd.imc.sim.common.helper.MaterialToGoodsInfoHelp;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.helper.allele.AllEleInvoiceFileHelper;
import kd.imc.sim.common.helper.cache.GoodsInfoCacheHelper;
import kd.imc.sim.common.helper.goodsinfo.UnitConversionHelp;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.service.issueinvoice.impl.AllEleIssueInvoiceImpl;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillValidResultController;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;
import kd.imc.sim.scan.ImacScanService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds no instance fields; all per-request state lives in local variables of processer and
 * reaches the private helpers only as arguments.
 */
public class BillPushServiceImpl implements OpenApiService {
    private static final Log LOGGER = LogFactory.getLog(BillPushServiceImpl.class);
    /**
     * Columns read from "sim_vatinvoice" when a bill names a blue invoice; they are the four bill
     * fields that processer fills from that invoice only while they are still blank on the
     * converted bill.
     */
    private static final String TYPE_TIME_SELECT_PROPERTIES = "invoicetype,issuetime,buyeraddr,buyerbank";

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // Stays null until the lock is created, so the finally block unlocks only a lock this call
        // made; returns that happen before creation skip unlocking entirely.
        DLock lock = null;
        long startTime = System.currentTimeMillis();
        try {
            BillPreviewVo billPreviewVo = new BillPreviewVo();
            // False only for the preview interface. Preview forces autoInvoice to 0, tolerates
            // validBillCommon failures, skips repeat detection and auto-issue routing, and ends in
            // billPreviewDataHandle instead of saving anything.
            boolean isBillPush = true;
            // 开票申请单预览
            if ("BILL.PREVIEW".equals(requestVo.getInterfaceCode())) {
                isBillPush = false;
                // checkBillPreview returns null when the request passes its input checks,
                // otherwise the failure that is sent back unchanged.
                billPreviewVo = JSON.parseObject(requestVo.getData(), BillPreviewVo.class);
                ApiResult checkBillPreview = checkBillPreview(billPreviewVo);
                if (checkBillPreview != null) {
                    return checkBillPreview;
                }
                // The organisation code must resolve to an id; that id then limits every
                // bill-number lookup below to this organisation, so a number from another
                // organisation counts as not found.
                Long orgId = OrgHelper.getOrgIdByOrgCode(billPreviewVo.getOrgCode());
                if (orgId == null) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(), ResManager.loadKDString("组织编码填写错误", "BillPushServiceImpl_58", "imc-sim-webapi", new Object[0]));
                }
                QFilter filterOrgId = new QFilter("orgid", "=", orgId);
                List<BillVo> data = Lists.newArrayListWithCapacity(0);
                // Bills are loaded one at a time; the first number not found ends the whole
                // preview with a failure naming it, so no partial preview is ever built.
                for (String billNo : billPreviewVo.getBillNo()) {
                    QFilter filterBillNo = new QFilter("billno", "=", billNo);
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                        "sim_original_bill",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true),
                        filterBillNo.and(filterOrgId).toArray());
                    if (dynamicObject == null) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(), String.format(ResManager.loadKDString("单据编号:[%s]填写有误", "BillPushServiceImpl_59", "imc-sim-webapi", new Object[0]), billNo));
                    }
                    // The organisation reference is replaced by its plain id before serialising,
                    // so the JSON handed to BillVo carries a number rather than a nested object.
                    dynamicObject.set("orgId", dynamicObject.getDynamicObject("orgId").getLong("id"));
                    BillVo bill = JSON.parseObject(SerializationUtils.toJsonString(dynamicObject), BillVo.class);
                    // Serialisation only fills BillVo fields whose names match the stored columns;
                    // formatBillData then copies the columns that are stored under different
                    // names.
                    formatBillData(bill, dynamicObject);
                    data.add(bill);
                }
                billPreviewVo.setData(data);

            }
            List<BillVo> bills;
            if (isBillPush) {
                // Push data is a JSON array of bills; malformed JSON raises JSONException, which
                // the outer catch reports as a data conversion failure.
                bills = JSON.parseArray(requestVo.getData(), BillVo.class);
            } else {
                bills = billPreviewVo.getData();
            }
            //数据未传入
            if (CollectionUtils.isEmpty(bills)) {
                // Covers both a null list from parsing and an empty array, in push and preview
                // mode alike.
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(), ResManager.loadKDString("单据数据未传入", "BillPushServiceImpl_0", "imc-sim-webapi", new Object[0]));
            }
            // The batch size is capped by ApiConfig; the current cap is put into the failure
            // message so the caller can split the batch.
            if (!ApiConfig.checkDisposeLimit(bills.size())) {
                return ResponseVo.fail(
                    ApiErrCodeEnum.BILL_PUSH_EXCEED_BATCH_LIMIT.getCode()
                    , String.format(ResManager.loadKDString("单批次推送超过超过处理最大值，当前最大值：%s。如需调整请，前往发票云开票设置页面进行配置。", "BillPushServiceImpl_1", "imc-sim-webapi", new Object[0]), ApiConfig.getDisposeLimit())
                );
            }

            // 建立公共变量
            DynamicObject sellerInvoiceSetting = null;
            // Filled with primary keys by warpDataByAutoInvoice; nulls are removed after the loop,
            // keys hit by risk control are taken out, and the rest are loaded and issued by
            // executeAutoIssueInvoice once the bills are saved.
            Set<Object> autoInvoice = new HashSet<>(bills.size()); // 自动开票中需要开票的数据的主键，用于主键查询最上级集合
            Set<Object> autoMerge = new HashSet<>(bills.size());// 自动合并的数据
            Set<String> billNos = new HashSet<>(bills.size());// 收集单据编码，用作重复校验
            // Holds the stored bill that BillValidResultController returns for a repeated push;
            // such bills are updated in place rather than inserted, and updateNo keeps their
            // numbers so the second loop can recognise and skip them.
            ArrayList<DynamicObject> updateList = Lists.newArrayList(); // 货物服务重复，update的集合
            ArrayList<DynamicObject> saveList = Lists.newArrayList();//保存单据数据
            // Filled only in preview mode; each value is the bill's autoMerge flag, which decides
            // whether billPreviewDataHandle merges that bill's detail lines.
            Map<DynamicObject, Integer> previewMap = Maps.newHashMapWithExpectedSize(bills.size());// 数据合并标志（用于开票申请单预览查询）
            List<String> updateNo = Lists.newArrayList();// 编码集合
            Map<String, DynamicObject> pushGoodsInfoData = Maps.newHashMapWithExpectedSize(bills.size()); // 货物服务联动
            // The first bill stands in for the batch: its seller tax number and bill number form
            // the lock key, and its organisation, condition flag, title setting and invoice-type
            // rules are applied to every bill. Only its bill number is checked for emptiness here.
            BillVo bill = bills.get(0);
            //单据编号
            if (StringUtils.isEmpty(bill.getBillNo())) {
                //单据编号不能为空
                return ResponseVo.fail(ApiErrCodeEnum.FIND_ORDER_NO.getCode(), ApiErrCodeEnum.FIND_ORDER_NO.getMsg());
            }
            Set<Long> hasPermOrgs = new HashSet<>(bills.size());
            // The key is the plain concatenation of seller tax number and bill number. If tryLock
            // with the 1000 timeout fails, another push with the same key is running and
            // BILL_HANDLER_ING is returned without touching any data.
            lock = DLock.create("BILL_PUSH_" + bill.getSellerTaxpayerId() + bill.getBillNo());
            if (!lock.tryLock(1000)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_HANDLER_ING.getCode(), ApiErrCodeEnum.BILL_HANDLER_ING.getMsg());
            }

            // 校验接口数据
            for (BillVo b : bills) {
                //数据处理
                b.setBuyerTaxpayerId(b.getBuyerTaxpayerId().replaceAll(" ", "").toUpperCase());
                // The buyer tax number has just had its spaces removed and been upper-cased, so "
                // 91ab cd" becomes "91ABCD" before this 20-character limit. A null buyer tax
                // number throws NullPointerException there, which the outer catch reports as a
                // generic push failure.
                if (b.getBuyerTaxpayerId().length() > 20) {
                    // 购方纳税人识别号不能超过20位
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getMsg());
                }
                // 推送明细为空
                if (b.getBillDetail() == null) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_ITEM_DATA.getCode(), ResManager.loadKDString("传入明细为空或明细格式不是billDetail", "BillPushServiceImpl_2", "imc-sim-webapi", new Object[0]));
                }
                // A null detail list fails just above; a list longer than the configured per-bill
                // detail limit fails here, with the bill number and the limit in the message.
                if (!ApiConfig.checkDetailLimit(b.getBillDetail().size())) {
                    return ResponseVo.fail(
                        ApiErrCodeEnum.BILL_PUSH_DETAIL_LIMIT.getCode()
                        , String.format(ResManager.loadKDString("单据编号%1$s 明细推送超过处理最大值，当前最大值：%2$s。如需调整请，前往发票云开票设置页面进行配置。", "BillPushServiceImpl_3", "imc-sim-webapi", new Object[0]), b.getBillNo(), ApiConfig.getDetailLimit())
                    );
                }
                //设置开票处理标识的值
                if (!isBillPush) {
                    // Preview bills are never issued; autoInvoice 0 also relaxes the device checks
                    // in warpOrgId and builds BillCheckProcessDto with false in the second loop.
                    b.setAutoInvoice(0);
                }
                // 转换组织
                warpOrgId(b, requestVo.getBusinessSystemCode());
                // Permission is checked at most once per organisation per request, and only when
                // that organisation's "billpush_check_perm" parameter is on; a KDBizException from
                // the check becomes failure code "19999" carrying its message.
                try{
                    //是否校验权限
                    if (!hasPermOrgs.contains(b.getOrgId())
                            && SystemParameterHelper.getSimParameterBoolean(b.getOrgId(), "billpush_check_perm")) {
                        // 增加商家授权校验
                        PermissionHelper.checkPermission("sim", "sim_original_bill",
                                b.getOrgId(), ImcPermItemEnum.ITEM_NEW);
                    }
                } catch (KDBizException exp){
                    return ResponseVo.fail("19999", exp.getMessage());
                }
                // The organisation is recorded even when the parameter was off, so later bills of
                // the same organisation skip both the parameter lookup and the check.
                hasPermOrgs.add(b.getOrgId());
                //设置数电纸票标识
                String sellerTaxNo = b.getSellerTaxpayerId();
                String invoiceType = b.getInvoiceType();
                // Marks the bill with isElePaper "1" when AllEleAuthHelper says so for this seller
                // and invoice type; the flag later selects which red document name is passed to
                // checkInfoCode.
                if(AllEleAuthHelper.elePaperSetValue(sellerTaxNo, invoiceType)) {
                    b.setIsElePaper("1");
                }
                if (isBillPush) {
                    // A failing result stops the batch. A successful result with data means this
                    // bill number was pushed before; the data is the stored bill, which is kept
                    // for updating and routing.
                    ApiResult validResult = BillValidResultController.handleValidResult(b);
                    if (!validResult.getSuccess()) {
                        return validResult;
                    }
                    if (null != validResult.getData() && StringUtils.isNotBlank(validResult.getData())) {
                        updateList.add((DynamicObject) validResult.getData());
                        updateNo.add(b.getBillNo());
                    }
                }
            }
            // The finally block makes MaterialInfoUtil.clear run even when title matching, seller
            // filling or goods matching throws.
            try {
                //设置客户信息  校验客户相关
                DynamicObject titleSetting = InvTitleSettingHelper.getInvTitleSetting(bill.getOrgId());
                boolean isOpenTitleMapping = false;
                if (null != titleSetting) {
                    isOpenTitleMapping = titleSetting.getBoolean(InvTitleSettingHelper.InvTitleMappingEnum.TIT_MAPP_BILL_PUSH.getCode());
                }
                InvTitleMatchHelper.setAsstactInfo(bills, isOpenTitleMapping);
                InvTitleMatchHelper.matchInvTitle(bills, isOpenTitleMapping);
                //根据销货单位税号设置销货信息
                BillValidaterHelper.setSaleInfoByTaxNo(bills);
                // 从物料查询
                if (bill.getCondition()) {
                    MaterialToGoodsInfoHelp.instanceMaterialInfoUtilByBillList(bills, bills.get(0).getOrgId(), false);
                } else {
                    boolean isLoad = MaterialToGoodsInfoHelp.getLoadTag(bills);
                    if (isLoad) {
                        pushGoodsInfoData = MaterialToGoodsInfoHelp.loadPushGoodsInfoData(bills.get(0).getOrgId(), bills);
                    }
                }
                Map<String, Object> invItemConfig = InvItemConfigHelper.getInvItemConfig(bills.get(0).getOrgId());
                // Runs after customer and seller data are set, so goods matching sees the final
                // bill data; goodsMapping chooses one of three modes from invItemConfig and the
                // organisation's completion setting.
                goodsMapping(bills, billNos, pushGoodsInfoData, bill.getCondition(), bills.get(0).getOrgId(), invItemConfig);
                //优惠政策标识为空时默认为0
                bills.stream().flatMap(e -> e.getBillDetail().stream()).forEach(detailVo -> {
                    // Runs after goodsMapping, so a privilege flag filled by goods matching is
                    // kept and only details still blank get 0.
                    if (StringUtils.isBlank(detailVo.getPrivilegeFlag())) {
                        detailVo.setPrivilegeFlag(Integer.valueOf("0"));
                    }
                });
            } finally {
                MaterialInfoUtil.clear();
            }
            long goodsMatchTime = System.currentTimeMillis();
            LOGGER.info("goodsMatchTime " + (goodsMatchTime - startTime));
            // 单据循环校验
            int serialNo = 1000;
            boolean isScan = false;
            // One batch prefix per call from UUID.getBatchNumber, shared by every bill saved in
            // this call.
            String batchNumber = "100_" + UUID.getBatchNumber() + '_';
            // 复用对象
            BillMatchHelper billMatchHelper = new BillMatchHelper();
            // Invoice-type rules for the first bill's organisation with sourcetype "0", sorted by
            // priority ascending and then ctrlstrategy descending; loaded once and reused by
            // matchInvoiceType for each bill.
            QFilter toAllFilter = ImcBaseDataHelper.getInvoiceTypeManage(bill.getOrgId()).and("sourcetype", "=", "0");
            DynamicObject[] invoiceTypeManages = BusinessDataServiceHelper.load("bdm_invoicetype_manage",
                    String.join(",", "filter_tag", "invoicetype"),
                    toAllFilter.toArray(), String.format("%s asc, %s desc", "priority", "ctrlstrategy"));
            // Drawer strategies are loaded once for the first bill's organisation; the in-memory
            // default with strategy "1,1,1" is handed to matchDrawer alongside them and is never
            // saved here.
            DynamicObject[] drawerStrategys = DrawerStrategyHelper.queryDrawerStrategyByOrg(bill.getOrgId());
            DynamicObject defaultDrawerStrategy = BusinessDataServiceHelper.newDynamicObject("bdm_drawer_strategy");
            defaultDrawerStrategy.set("drawerstrategy", "1,1,1");
            // Shared by every bill of the batch and passed to checkInfoCode on each call, so that
            // helper can see codes met on earlier bills of this request.
            Map<String, String> redInfoInfoCode = Maps.newHashMapWithExpectedSize(bills.size());
            // Second pass: each bill is validated, converted to a "sim_original_bill"
            // DynamicObject and queued for saving; the first failure returns at once, before
            // anything in saveList or updateList is stored.
            for (BillVo billVo : bills) {
                billVo.setOriBuyerName(billVo.getBuyerName());
                billVo.setOriBuyerAddr(billVo.getBuyerAddressAndTel());
                billVo.setOriBuyerBank(billVo.getBuyerBankAndAccount());
                billVo.setSystemSource(requestVo.getBusinessSystemCode());
                // A blank source defaults to "2". Sources "5" and "7" switch off auto-issue for
                // that bill and set isScan for the whole batch, which later replaces auto-issuing
                // with a scan link.
                if (StringUtils.isBlank(billVo.getBillSource())) {
                    billVo.setBillSource("2");
                } else if ("5".equals(billVo.getBillSource())
                        || "7".equals(billVo.getBillSource())) {
                    //扫码来源的单据不自动开票
                    isScan = true;
                    billVo.setAutoInvoice(0);
                }
                // Must run before conversion: it checks extension lengths, strips configured
                // strings, normalises price and quantity, and records the original goods name,
                // quantity, unit and price on each detail.
                saveOriginalItemData(billVo);
                //重复状态的单据，不在继续插入。替换数据即可
                if (updateNo.contains(billVo.getBillNo()) && isBillPush) {
                    for (DynamicObject e : updateList) {
                        if (e.getString("billno").equals(billVo.getBillNo())) {
                            warpDataByAutoInvoice(autoInvoice, autoMerge, billVo, e);
                        }
                    }
                    continue;
                }

                //销货单位信息校验
                DynamicObject enterpriseBaseInfoDynamicObject = BusinessDataServiceHelper.loadSingle(
                    "bdm_enterprise_baseinfo",
                    PropertieUtil.getAllPropertiesSplitByComma("bdm_enterprise_baseinfo"),
                    new QFilter("number", "=", billVo.getSellerTaxpayerId()).toArray());

                if (null == enterpriseBaseInfoDynamicObject) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]销方纳税人识别号[%2$s]未在平台维护", "BillPushServiceImpl_4", "imc-sim-webapi", new Object[0]), billVo.getBillNo(), billVo.getSellerTaxpayerId()));
                }
                String originalDrawer = billVo.getDrawer();
                // 开票人设置
                DynamicObject originalBill = DynamicObjectUtil.bean2DynamicObject(billVo, BusinessDataServiceHelper.newDynamicObject("sim_original_bill"));
                //开票人校验
                billMatchHelper.matchDrawer(originalBill, drawerStrategys, defaultDrawerStrategy);
                billVo.setDrawer(originalBill.getString("drawer"));
                //收款人复核人设值，不校验，防止抛出异常
                billVo.setPayee(originalBill.getString("payee"));
                billVo.setReviewer(originalBill.getString("reviewer"));
                // When matching leaves no drawer, the drawer sent in the request is put back.
                if (StringUtils.isBlank(billVo.getDrawer())) {
                    LOGGER.info("drawerMatchNobody" + "未匹配到开票人用接口推入的开票人");
                    billVo.setDrawer(originalDrawer);
                }
                //发票类型匹配
                billMatchHelper.matchInvoiceType(billVo, invoiceTypeManages);
                //购销单位、开票人、商品名称(基础信息)、数量、单价、特殊票种、统计类型、规格型号、计量单位、备注长度/单据重复性校验
                BillCheckProcessDto process = new BillCheckProcessDto(billVo.getAutoInvoice() == 1);
                ApiResult validResult = BillValidaterHelper.validBillCommon(billVo, billNos, ValidTypeEnum.BILL, true, process);
                // In preview mode a failed common check does not stop the bill; every check after
                // this one stops it in both modes.
                if (!validResult.getSuccess() && isBillPush) {
                    return validResult;
                }
                validResult = BillValidaterHelper.validAllEDeduction(billVo, ValidTypeEnum.BILL);
                if (!validResult.getSuccess()) {
                    return validResult;
                }
                //校验单据特殊信息
                BillValidaterHelper.validSpecialType(billVo);
                //校验减按减征税种
                BillValidaterHelper.checkReductionTaxType(billVo);

                //购方信息校验
                validResult = BillValidaterHelper.validBillBuyer(billVo, ValidTypeEnum.BILL);
                if (!validResult.getSuccess()) {
                    return validResult;
                }
                //销方信息校验
                validResult = BillValidaterHelper.validBillSeller(billVo, enterpriseBaseInfoDynamicObject, sellerInvoiceSetting, ValidTypeEnum.BILL);
                if (!validResult.getSuccess()) {
                    return validResult;
                }
                //单据明细信息校验
                validResult = BillValidaterHelper.validBillDetailEntrance(billVo, ValidTypeEnum.BILL);
                if (!validResult.getSuccess()) {
                    return validResult;
                }
                // With a bill-level deduction, the absolute total must reach the absolute
                // deduction; e.g. total 100 with deduction 120 fails.
                if (billVo.getDeduction().compareTo(BigDecimal.ZERO) != 0) {//单据级支持差额抵扣
                    if (billVo.getTotalAmount().abs().compareTo(billVo.getDeduction().abs()) < 0) {//金额绝对值不能小于差额绝对值
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]差额大于发票金额", "BillPushServiceImpl_5", "imc-sim-webapi", new Object[0]), billVo.getBillNo()));
                    }
                    // Lines whose line property is not 1 must either all carry a deduction or all
                    // have none; e.g. one line with 10 and another with zero or null fails.
                    List<BillDetailVo> iterator = (List) billVo.getBillDetail().stream().filter(f -> Integer.parseInt("1") != f.getLineProperty()).collect(Collectors.toList());
                    if (iterator.stream().anyMatch(e -> MathUtils.isNullOrZero(e.getDeduction()))
                            && iterator.stream().anyMatch(e -> !MathUtils.isNullOrZero(e.getDeduction()))) {//分为全部有值和全部无值
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]多行明细扣除额时，必须每行都填写扣除额", "BillPushServiceImpl_6", "imc-sim-webapi", new Object[0]), billVo.getBillNo()));
                    }
                }

                //标记单据为正数或负数单据
                if (billVo.getTotalAmount().compareTo(BigDecimal.ZERO) >= 0) {
                    billVo.setBillProperty(1);
                } else {
                    billVo.setBillProperty(-1);
                }
                // Must run after billProperty is set, because it rejects whole-bill discounts on
                // negative bills; it may insert discount lines, so it also runs before the tax
                // rate is read and before conversion.
                processBillAllDiscount(billVo);
                // 税率取第一行明细的税率
                billVo.setTaxRate(billVo.getBillDetail().get(0).getTaxRate());
                // A bill with no special type gets "00", which matches none of the case labels
                // below, so it takes the default branch.
                if (StringUtils.isBlank(billVo.getSpecialType())) {
                    billVo.setSpecialType("00");
                }

                //保存校验各行特殊票种
                validResult = BillValidaterHelper.validAllESpecial(billVo);
                if (!validResult.getSuccess()) {
                    return validResult;
                }

                // Conversion happens after every change to billVo above; itemcount is then reset
                // from the converted entries, so lines inserted by processBillAllDiscount are
                // counted.
                DynamicObject billObject = DynamicObjectUtil.bean2DynamicObject(billVo, BusinessDataServiceHelper.newDynamicObject("sim_original_bill"));
                billObject.set("itemcount", billObject.getDynamicObjectCollection("sim_original_bill_item").size());//重新设置
                // The id is assigned before warpDataByAutoInvoice runs, so the key it stores for
                // auto-issuing is the one the bill is saved under.
                billObject.set("id", DBServiceHelper.genGlobalLongId());
                // 扩展信息
                setExtJsonData(billVo, billObject);
                //根据特定票种的数据，设置单据特定的数据
                switch (billObject.getString("specialtype")) {
                    case "E06":
                        DynamicObjectUtil.bean2DynamicObject(billVo.getEstateLeaseInfo(), billObject);//不动产租赁信息
                        break;
                    case "E03":
                        DynamicObjectUtil.bean2DynamicObject(billVo.getBuildInfo(), billObject);//不动产信息
                        break;
                    case "E05":
                        // For real-estate sales, an empty co-buyer flag drops any co-buyers and
                        // sets the flag to "0".
                        if (StringUtils.isEmpty(billObject.getString("cobuyerflag"))) {
                            billObject.getDynamicObjectCollection("cobuyers").clear();
                            billObject.set("cobuyerflag", "0");
                        }//不动产销售信息，设置序号
                        // Sale rows and co-buyer rows are numbered from 1 in list order; e.g.
                        // three sale rows get seq 1, 2 and 3.
                        DynamicObjectCollection estatesales = billObject.getDynamicObjectCollection("estatesales");
                        for (int i = 0; i < estatesales.size(); i++) {
                            DynamicObject rateInfoItem = estatesales.get(i);
                            rateInfoItem.set("seq", i + 1);
                        }
                        DynamicObjectCollection cobuyers = billObject.getDynamicObjectCollection("cobuyers");
                        for (int i = 0; i < cobuyers.size(); i++) {
                            DynamicObject rateInfoItem = cobuyers.get(i);
                            rateInfoItem.set("seq", i + 1);
                        }
                        break;
                    case "E04":
                        billObject.getDynamicObjectCollection("travelers").clear();//旅客信息
                        billObject.getDynamicObjectCollection("vehichevesselships").clear();//交通工具信息-旧
                        break;
                    case "E09":
                        billObject.getDynamicObjectCollection("freights").clear();//货运运输服务
                        billObject.getDynamicObjectCollection("vehichevesselships").clear();//交通工具信息-旧
                        break;
                    case "E07":
                        // Validates vessel-ship periods against the raw request JSON of the whole
                        // call, not against this converted bill.
                        BillValidaterHelper.dealCheckVessalShipPeriodMethod(requestVo.getInterfaceCode(), requestVo.getData());
                        BillValidaterHelper.dealSetPeriodDateMethod(billObject);//设置时间段默认值
                        billObject.getDynamicObjectCollection("travelers").clear();//旅客信息
                        billObject.getDynamicObjectCollection("freights").clear();//货运运输服务
                        break;
                    default:
                        billObject.getDynamicObjectCollection("vehichevesselships").clear();//交通工具信息-旧
                        billObject.getDynamicObjectCollection("travelers").clear();//旅客信息
                        billObject.getDynamicObjectCollection("freights").clear();//货运运输服务
                }
                // 清理与特定业务类型不符的分录
                dealClearSpecialItemsMethod(billObject);

                //日期格式校验
                ApiResult checkBillDate = this.checkBillDate(billVo, billObject);
                if (null != checkBillDate) {
                    return checkBillDate;
                }
                // The red-info form name for types that are neither isEtcInvoice nor ele-paper,
                // the red confirm bill name otherwise; the name is passed to checkInfoCode.
                String billName = !InvoiceUtils.isEtcInvoice(billVo.getInvoiceType()) && !AllEleAuthHelper.isElePaper(billVo.getIsElePaper()) ?
                    "红字信息表" : "红字确认单";

                // 查询红字信息
                this.setInfoCode(billVo);
                DynamicObject redInfoOrRedConfirmBill = RedInfoHelper.checkInfoCode(billVo, billVo.getOrgId(), redInfoInfoCode, billName);
                // For all-electronic bills the red record wins: a sent blue number that differs
                // from its original number throws KDBizException, and its blue number, issue time,
                // type and mapped red reason replace what the bill carried.
                if (null != redInfoOrRedConfirmBill && InvoiceUtils.isAllEInvoice(billVo.getInvoiceType())) {
                    billObject.set("salerorbuyer", getSalerOrBuyer(redInfoOrRedConfirmBill));
                    String originalinvoiceno = redInfoOrRedConfirmBill.getString("originalinvoiceno");
                    if (StringUtils.isNotBlank(billVo.getBlueinvoiceNo()) && !originalinvoiceno.equals(billVo.getBlueinvoiceNo())) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%1$s的待红冲发票号码与红字信息表%2$s的待红冲发票号码不一致", "BillPushServiceImpl_7", "imc-sim-webapi", new Object[0]), billVo.getBillNo(), billVo.getInfoCode()));
                    }
                    billObject.set("blueinvoiceno", originalinvoiceno);
                    billObject.set("originalissuetime", redInfoOrRedConfirmBill.get("originalissuetime"));
                    billObject.set("blueinvoicetype", redInfoOrRedConfirmBill.getString("originalinvoicetype"));
                    String redReason = redInfoOrRedConfirmBill.getString("redreason");
                    billObject.set("redreason", RedConfirmBillRedReasonEnum.getBillCodeByCode(redReason));
                    billObject.set("infocode", billVo.getInfoCode());
                } else {
                    billObject.set("blueinvoicecode", billVo.getBlueinvoiceCode());
                    billObject.set("blueinvoiceno", billVo.getBlueinvoiceNo());
                    if (InvoiceUtils.isAllEInvoice(billVo.getInvoiceType())) {
                        if (StringUtils.isBlank(billObject.getString("salerorbuyer"))) {
                            billObject.set("salerorbuyer", "0");
                        }
                        if (billVo.getBillProperty() == Integer.parseInt("-1")
                            && StringUtils.isBlank(billObject.getString("redreason"))) {
                            billObject.set("redreason", RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode());
                        }
                    }
                }

                // 原蓝票存在时，补全票种、开票日期、购方地址、购方银行
                String blueInvoiceCode = StringUtils.trimToEmpty(billObject.getString("blueinvoicecode"));
                String blueInvoiceNo = StringUtils.trimToEmpty(billObject.getString("blueinvoiceno"));
                // Only blank fields are filled from the stored blue invoice, so values from the
                // request or from the red record win; no blue number, or no stored invoice, leaves
                // the fields as they are.
                if (StringUtils.isNotEmpty(blueInvoiceNo)) {
                    QFilter blueInvoiceF = InvoiceUtils.getInvoiceFilter(blueInvoiceCode, blueInvoiceNo);
                    DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                            TYPE_TIME_SELECT_PROPERTIES, blueInvoiceF.toArray());
                    if (blueInvoice != null) {
                        if (StringUtils.isBlank(billObject.get("blueinvoicetype"))) {
                            billObject.set("blueinvoicetype", blueInvoice.get("invoicetype"));
                        }
                        if (StringUtils.isBlank(billObject.get("originalissuetime"))) {
                            billObject.set("originalissuetime", blueInvoice.get("issuetime"));
                        }
                        if (StringUtils.isBlank(billObject.get("buyeraddr"))) {
                            billObject.set("buyeraddr", blueInvoice.get("buyeraddr"));
                        }
                        if (StringUtils.isBlank(billObject.get("buyerbank"))) {
                            billObject.set("buyerbank", blueInvoice.get("buyerbank"));
                        }
                    }
                }

                //删除原单据重复推送表数据
                CacheHelper.remove("sim_repeat_push_bill_id_" + billVo.getBillNo());
                //设置重复数据主键
                BillValidResultController.setOldPk(billObject);
                // 业务管控
                IssuePolicyHelper.setBizControl(billVo.getIssueBizType(), billObject);

                //自动开票标识  满足 自动开票单据
                if (isBillPush) {
                    // Push mode only; a failure here returns before any bill of the batch is
                    // saved. On success the bill's key is now in autoMerge or autoInvoice.
                    validResult = this.warpDataByAutoInvoice(autoInvoice, autoMerge, billVo, billObject);
                    if (validResult != null) {
                        return validResult;
                    }
                }
                // 开票申请单序列号
                billObject.set("createdate", new Date());
                billObject.set("originbillseq", batchNumber + serialNo);
                // The surplus amount and tax start equal to the new bill's full invoice amount and
                // total tax.
                billObject.set("surplusamount", billObject.get("invoiceamount"));
                billObject.set("surplustax", billObject.get("totaltax"));
                billObject.set("billstatus", BillHelper.getBillStatusByTableName("sim_original_bill", "2"));

                billObject.set("billsourcetype", "A");
                // A show-bank flag sent in the request decides; when blank, the organisation's
                // parameter of the same name decides.
                billObject.set("showbuyerbank", getShowBank(billVo.getOrgId(), billVo.getShowBuyerBank(), "showbuyerbank"));
                billObject.set("showsalerbank", getShowBank(billVo.getOrgId(), billVo.getShowSalerBank(), "showsalerbank"));
                String productType= billObject.getString("producttype");
                if (StringUtils.isBlank(productType)) {
                    billObject.set("producttype", "1");
                }
                // Reads billproperties, blue references, info code and system source already set
                // on billObject, so it must stay after all of them.
                setMatchStatus(billObject);
                setCreator(billVo, billObject);
                // 更新组织利税号
                IssueInvoiceService.updateTaxOrg(billObject);
                if (!isBillPush) {
                    previewMap.put(billObject, billVo.getAutoMerge());
                }
                //保存单据
                saveList.add(billObject);
                serialNo++;
                billNos.add(billVo.getBillNo());
            }

            // Preview returns here; nothing in saveList or updateList is stored.
            if (!isBillPush) {
                return billPreviewDataHandle(previewMap, billPreviewVo);
            }
            // Null keys are dropped so executeAutoIssueInvoice loads only real ids.
            autoInvoice.removeIf(Objects::isNull);
            autoMerge.removeIf(Objects::isNull);
            // Applies to new bills only, before matchAll and the save.
            BotpHelper.dealPushArFields(saveList.toArray(new DynamicObject[0]));
            if (CollectionUtils.isNotEmpty(saveList)) {
                // matchAll runs over the new bills with "0" before they are saved; updated bills
                // skip it.
                billMatchHelper.matchAll(saveList, "0");
                ImcSaveServiceHelper.save(saveList);
            }
            if (CollectionUtils.isNotEmpty(updateList)) {
                ImcSaveServiceHelper.update(updateList);
            }
            // 风险管控，命中管控的单据不自动开票
            Set<String> dataBizKeySet = null;
            JSONObject dataBizJson = null;
            // Risk control covers new and updated bills together. If it throws, the error is
            // logged, both results stay null, and no bill is held back from auto-issue.
            try {
                ArrayList<DynamicObject> dataList = new ArrayList<>(saveList);
                dataList.addAll(updateList);
                JSONObject riskResult = BillRiskControlService.riskControl(dataList, "sim_original_bill",
                        RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE);
                dataBizJson = riskResult.getJSONObject("DATA_BIZ_NO_MAP");
                dataBizKeySet = (Set<String>) riskResult.get("DATA_BIZ_KEY_ARR");
            } catch (Exception e) {
                LOGGER.error("risk control exception", e);
            }
            // Bills hit by risk control are taken out of autoInvoice only; autoMerge keeps all its
            // keys.
            if (CollectionUtils.isNotEmpty(dataBizKeySet)) {
                autoInvoice.removeAll(dataBizKeySet);
            }
            LOGGER.info("autoInvoice size:" + autoInvoice.size());
            // One scan-sourced bill switches the whole batch to a scan link, and no bill of the
            // batch is auto-issued. When the scan service does not report success, control falls
            // through to the risk result and the plain success.
            if (isScan) {
                MsgResponse msgResponse = ImacScanService.getWeChatScanUrl(saveList.toArray(new DynamicObject[0]), requestVo);
                if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
                    JSONObject jsonObject = JSON.parseObject(msgResponse.getRespData());
                    // Callers with version "2" get the whole JSON response; others get only its
                    // "url_link" value.
                    if ("2".equals(requestVo.getVersion())) {
                        return ResponseVo.success(ResManager.loadKDString("开票申请单推送成功", "BillPushServiceImpl_8", "imc-sim-webapi", new Object[0]), jsonObject.toJSONString());
                    }
                    return ResponseVo.success(ResManager.loadKDString("开票申请单推送成功", "BillPushServiceImpl_8", "imc-sim-webapi", new Object[0]), jsonObject.getString("url_link"));
                }
            } else {
                // Runs after saving and after risk filtering, since it loads the bills by key from
                // storage.
                executeAutoIssueInvoice(autoInvoice, autoMerge);
            }
            // A risk-control result replaces the success message, but auto-issue above has already
            // run for the bills that were not held back.
            ApiResult riskControlResult = BillRiskControlService.getApiResult(dataBizJson);
            if (riskControlResult != null) {
                return riskControlResult;
            }
            LOGGER.info("开票申请单推送成功");
            return ResponseVo.success(ResManager.loadKDString("开票申请单推送成功", "BillPushServiceImpl_8", "imc-sim-webapi", new Object[0]), null);

       } catch (MsgException e1) {
            LOGGER.error("开票申请单推送异常MsgException ", e1);
            String errMsg = e1.getErrorMsg();
            if ("singleMoreThanTaxControl".equals(e1.getErrorCode())) {
                errMsg = String.format(ResManager.loadKDString("%s 单据存在明细超过税控尾差，请调整数据后开票。", "BillPushServiceImpl_9", "imc-sim-webapi", new Object[0]), e1.getErrorMsg());
            }
            return ResponseVo.fail(StringUtils.isEmpty(e1.getErrorCode()) ? ApiErrCodeEnum.ERROR.getCode() : e1.getErrorCode(), errMsg);
        } catch (KDBizException e) {
           return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
        } catch (Exception e) {
            LOGGER.error("开票申请单推送异常Exception ", e);
            String message = String.format(ResManager.loadKDString("推送异常，请稍后重试 %s", "BillPushServiceImpl_10", "imc-sim-webapi", new Object[0]), e.getMessage());
            if (e instanceof JSONException) {
                message = String.format(ResManager.loadKDString("接收的数据转换异常:%s", "BillPushServiceImpl_46", "imc-sim-webapi", new Object[0]), e.getMessage());
            } else if (e instanceof NumberFormatException) {
                message = String.format(ResManager.loadKDString("接收的数据转换异常:%s", "BillPushServiceImpl_46", "imc-sim-webapi", new Object[0]), e.getMessage());
            }
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), message);
        } finally {
            // Runs on every exit after the lock was created, including the early returns from
            // inside the try.
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * Checks in order that bill numbers were sent, the organisation code is set, needPassword is
     * blank or exactly one of "Y", "y", "N", "n", and saveDate is a whole number from 1 to 90.
     * "YN" fails the length test; "abc" as saveDate throws NumberFormatException, caught and
     * reported as the same range failure. Returns null when all pass.
     */
    private ApiResult checkBillPreview(BillPreviewVo billPreviewVo) {

        if (billPreviewVo.getBillNo().size() == 0) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(), ResManager.loadKDString("单据号为空", "BillPushServiceImpl_56", "imc-sim-webapi", new Object[0]));
        } else if (StringUtils.isEmpty(billPreviewVo.getOrgCode())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(), ResManager.loadKDString("组织编码不能为空", "BillPushServiceImpl_57", "imc-sim-webapi", new Object[0]));
        } else if (StringUtils.isNotBlank(billPreviewVo.getNeedPassword()) && (billPreviewVo.getNeedPassword().length() != 1 ||
                !"YyNn".contains(billPreviewVo.getNeedPassword()))) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PREVIEW_NEED_PASSWORD_ENTER_WRONG.getCode(), ApiErrCodeEnum.BILL_PREVIEW_NEED_PASSWORD_ENTER_WRONG.getMsg());
        }
        try {
            if (StringUtils.isNotBlank(billPreviewVo.getSaveDate())) {
                if ((Integer.parseInt(billPreviewVo.getSaveDate()) > 90)
                        || (Integer.parseInt(billPreviewVo.getSaveDate()) < 1)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PREVIEW_SAVETIME_LIMIT.getCode(), ApiErrCodeEnum.BILL_PREVIEW_SAVETIME_LIMIT.getMsg());
                }
            }
        }catch (Exception e){
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PREVIEW_SAVETIME_LIMIT.getCode(), ApiErrCodeEnum.BILL_PREVIEW_SAVETIME_LIMIT.getMsg());
        }
        return null;
    }

    /**
     * Marks a negative bill as waiting for processing only when it has no blue code, no blue
     * number and no info code and comes from the one system source named here; any reference
     * present leaves matchstatus as conversion set it.
     */
    private void setMatchStatus(DynamicObject billObject) {
        // 负数单据来源于外部系统，且没有原发票代码、号码和信息表编号时，把匹配状态置为待处理
        // blueinvoicecode:原发票代码 blueinvoiceno:原发票号码 systemsource:来源系统
        String billProperties = billObject.getString("billproperties");
        if ("-1".equals(billProperties)) {
            String blueInvoiceCode =billObject.getString("blueinvoicecode");
            String blueInvoiceNo =billObject.getString("blueinvoiceno");
            String infoCode =billObject.getString("infocode");
            String systemSource = billObject.getString("systemsource");
            if (StringUtils.isBlank(blueInvoiceCode) && StringUtils.isBlank(blueInvoiceNo) && StringUtils.isBlank(infoCode) && "KINGDEE_FI".equals(systemSource)) {
                billObject.set("matchstatus", MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode());
            }
        }
    }

    /**
     * Past the four guards only negative, auto-issued, all-electronic bills with no info code
     * remain; for them a red confirm bill is found, checked or created, and its number becomes the
     * info code.
     */
    private void setInfoCode(BillVo billVo) {
        // 非负数单据跳过校验
        if (billVo.getBillProperty() != -1) {
            return;
        }
        // 不自动开票的跳过校验
        if (billVo.getAutoInvoice() != 1) {
            return;
        }
        // 仅处理全电发票
        if (!InvoiceUtils.isAllEInvoice(billVo.getInvoiceType())) {
            return;
        }
        // 传了信息表号码 校验这个就可以了
        if (StringUtils.isNotEmpty(billVo.getInfoCode())) {
            return;
        }
        // 根据原发票代码、号码查询蓝票，不存在时报错
        // 查询红字确认单是否已经存在, 存在则提示填写确认单编号
        // 不存在,创建红字确认单
        if (StringUtils.isEmpty(billVo.getBlueinvoiceNo())) {
            // The blue invoice number is required; the code may be blank, since both are trimmed
            // to empty for the lookup.
            throw new KDBizException(String.format(ResManager.loadKDString("开票申请单：%1$s,原蓝票信息必填，否则无法开票", "BillPushServiceImpl_11", "imc-sim-webapi", new Object[0]), billVo.getBillNo()));
        }
        String blueinvoice_code = org.apache.commons.lang3.StringUtils.trimToEmpty(billVo.getBlueinvoiceCode());
        String blueinvoice_no = org.apache.commons.lang3.StringUtils.trimToEmpty(billVo.getBlueinvoiceNo());


        QFilter blueFilter = InvoiceQueryUtil.getInvoiceByCodeAndNo(blueinvoice_code, blueinvoice_no);
        DynamicObject blueInvoiceObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
            PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), blueFilter.toArray());
        //蓝字发票不存在
        if (null == blueInvoiceObj) {
            throw new KDBizException(String.format(ResManager.loadKDString("开票申请单：%1$s,原蓝票在发票云不存在，请先将原蓝票下载至发票云", "BillPushServiceImpl_47", "imc-sim-webapi", new Object[0]), billVo.getBillNo()));
        }
        Boolean isPartRed = Boolean.FALSE;
        DynamicObject redConfirmObj;
        // Partial red when the absolute bill total is below the blue invoice amount, e.g. -300
        // against 1000 goes to doPartRed; -1000 takes the full path and looks for a confirm bill
        // with the same blue code and number.
        if (billVo.getTotalAmount().abs().compareTo(blueInvoiceObj.getBigDecimal("invoiceamount")) < 0) { //部分红冲
            redConfirmObj = doPartRed(billVo);
            isPartRed = Boolean.TRUE;
        } else {
            QFilter redConfirmFilter = new QFilter("originalinvoicecode", "=", StringUtils.trimToEmpty(billVo.getBlueinvoiceCode()));
            redConfirmFilter.and("originalinvoiceno", "=", StringUtils.trimToEmpty(billVo.getBlueinvoiceNo()));
            redConfirmObj = BusinessDataServiceHelper.loadSingle(
                "sim_red_confirm_bill", String.join(",", "issuestatus", "source", "number"), redConfirmFilter.toArray());
        }
        // A found confirm bill is reused only while its issue status is "none" and its source is
        // neither "5" nor "10"; otherwise the caller must send that confirm bill's number.
        if (redConfirmObj != null) {
            String source = redConfirmObj.getString("source");
            //已开具发票，或来源为5、10的红字确认单不可复用
            String issuestatus = redConfirmObj.getString("issuestatus");
            if (!IssueStatusEnum.none.getCode().equals(issuestatus) || "5".equals(source) || "10".equals(source)) {
                throw new KDBizException(String.format(ResManager.loadKDString("开票申请单：%1$s,原蓝票发票代码号码：%2$s，已经生成了红字确认单，请填写确认单编号", "BillPushServiceImpl_12", "imc-sim-webapi", new Object[0]), billVo.getBillNo(), billVo.getBlueinvoiceNo()));
            }
        } else {//生成红字确认单
            // No reusable confirm bill: one is created from the blue invoice with a fresh random
            // id, flagged partial when the partial path was taken.
            redConfirmObj = RedConfirmBillHelper.createRedConfirmByBlue(billVo, UUID.randomUUID(), blueInvoiceObj, isPartRed);
        }
        billVo.setInfoCode(redConfirmObj.getString("number"));
    }

    /**
     * 如果设备类型为8-售控盘则初始化开票终端
     *
     * @param billVo       开票申请单
     * @param saleInfo     销方信息
     * @param equipmentDynamicObject 设备
     */
    private void setDefaultTerminalNo(BillVo billVo, SaleInfo saleInfo, DynamicObject equipmentDynamicObject) {
        if (!"8".equals(equipmentDynamicObject.getString("equipmenttype"))) {
            return;
        }

        String terminalNo = billVo.getTerminalNo();
        if(StringUtils.isBlank(terminalNo)){
            if(saleInfo.getDefaultDev().equals(billVo.getDeviceNo())) {
                billVo.setTerminalNo(saleInfo.getDefaultTerminal());
            }
        }
    }

    /**
     * 单据整单级折扣处理
     *
     * @param bill
     */
    public void processBillAllDiscount(BillVo bill) {
        if (MathUtils.isZero(bill.getBillDiscountAmount())) {
            return;
        }
        if (bill.getBillProperty() == -1) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("负数单据不能有整单折扣行", "BillPushServiceImpl_13", "imc-sim-webapi", new Object[0]));
        }
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal includeTaxAmount = BigDecimal.ZERO;
        BigDecimal billTotalAmount = BigDecimal.ZERO;
        BigDecimal billIncludeTaxAmount = BigDecimal.ZERO;
        // 累计未带折扣行的明细金额和含税金额，将整单折扣金额按比例分摊到这些明细，生成折扣行
        // 分摊尾差最后逐分调整到折扣行上
        if (!MathUtils.bigDecimalIsNegativeValue(bill.getBillDiscountAmount())) {
            bill.setBillDiscountAmount(bill.getBillDiscountAmount().negate());
        }

        BigDecimal surplusAllDiscountAmount = bill.getBillDiscountAmount();
        // Base sum: lines with property 1, and lines with property 2 already followed by one, are
        // skipped; every other line adds its amount and its tax-inclusive amount.
        for (int i = 0; i < bill.getBillDetail().size(); i++) {
            BillDetailVo detailVo = bill.getBillDetail().get(i);
            // 标识是否带有折扣行
            boolean hasZKItem = false;
            if (i < bill.getBillDetail().size() - 1 && bill.getBillDetail().get(i + 1) != null) {//判断明细末尾不要越界
                if (1 == bill.getBillDetail().get(i + 1).getLineProperty()) {
                    hasZKItem = true;
                }
            }
            if (detailVo.getLineProperty() == 1 || (detailVo.getLineProperty() == 2 && hasZKItem)) {
                continue;
            }
            billTotalAmount = detailVo.getAmount().add(billTotalAmount);
            billIncludeTaxAmount = detailVo.getIncludeTaxAmount().add(billIncludeTaxAmount);
        }
        // A zero base means every line is already discounted, leaving nothing to spread over.
        if (MathUtils.isZero(billTotalAmount)) {
            throw new MsgException(ResManager.loadKDString("整单折扣金额填写有误，明细已有折扣行，无法整单折扣", "BillPushServiceImpl_14", "imc-sim-webapi", new Object[0]));
        }

        // Tax flag 0 uses the net base, otherwise the tax-inclusive base; the bill deduction comes
        // off that base, and the discount's size must stay below it, so a base of 300 rejects a
        // discount of 300 or more.
        if (bill.getIncludeTaxFlag() == 0) {
            if (!MathUtils.isZero(bill.getDeduction())) {
                billTotalAmount = billTotalAmount.subtract(bill.getDeduction());
            }
            if (bill.getBillDiscountAmount().negate().compareTo(billTotalAmount) >= 0) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("单据编号 %1$s 整单折扣金额不能大于等于%2$s", "BillPushServiceImpl_15", "imc-sim-webapi", new Object[0]), bill.getBillNo(), billTotalAmount));
            }
        } else  {
            if (!MathUtils.isZero(bill.getDeduction())) {
                billIncludeTaxAmount = billIncludeTaxAmount.subtract(bill.getDeduction());
            }
            if (bill.getBillDiscountAmount().negate().compareTo(billIncludeTaxAmount) >= 0) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("单据编号 %1$s 整单折扣金额不能大于等于%2$s", "BillPushServiceImpl_15", "imc-sim-webapi", new Object[0]), bill.getBillNo(), billIncludeTaxAmount));
            }
        }
        // Maps the list index of each inserted line to that line; indexes stay valid because later
        // inserts always land further along the list.
        Map<Integer, BillDetailVo> discountItems = new HashMap<>();

        for (int i = 0; i < bill.getBillDetail().size(); i++) {
            BillDetailVo detailVo = bill.getBillDetail().get(i);
            // Row numbers follow the list as it grows; an inserted line takes i + 1 and the loop
            // then steps past it.
            detailVo.setDetailRowNo(i);
            // 标识是否带有折扣行
            boolean hasZKItem = false;
            if (i < bill.getBillDetail().size() - 1 && bill.getBillDetail().get(i + 1) != null) {//判断明细末尾不要越界
                if (1 == bill.getBillDetail().get(i + 1).getLineProperty()) {
                    hasZKItem = true;
                }
            }
            // Every line, existing discount lines included, counts toward the new totals after
            // rounding half up to two places.
            totalAmount = totalAmount.add(detailVo.getAmount().setScale(2, RoundingMode.HALF_UP));
            totalTaxAmount = totalTaxAmount.add(detailVo.getTaxAmount().setScale(2, RoundingMode.HALF_UP));
            includeTaxAmount = includeTaxAmount.add(detailVo.getIncludeTaxAmount().setScale(2, RoundingMode.HALF_UP));
            // 未带折扣行的被折扣行，生成分摊折扣行
            if (detailVo.getLineProperty() == 2 && !hasZKItem) {
                BillDetailVo billDetailVo = null;
                String itemTaxRate = detailVo.getTaxRate();
                if (bill.getIncludeTaxFlag() == 1) {
                    BigDecimal includeBigDecimal = detailVo.getIncludeTaxAmount();
                    if (!MathUtils.isZero(detailVo.getDeduction())) { //存在扣除额时扣减
                        BigDecimal bigDecimal = MathUtils.notIncludeTaxConvertToHs(detailVo.getAmount().subtract(detailVo.getDeduction()), new BigDecimal(detailVo.getTaxRate()));
                        includeBigDecimal = includeBigDecimal.subtract(bigDecimal);
                    }
                    // Tax-inclusive share: the line's inclusive base over the bill base, times the
                    // discount, cut toward zero at two places; with a line deduction, the
                    // inclusive value of amount minus deduction from notIncludeTaxConvertToHs
                    // first comes off the line's base.
                    BigDecimal discountTaxAmount = includeBigDecimal.divide(billIncludeTaxAmount, 100, BigDecimal.ROUND_HALF_UP)
                            .multiply(bill.getBillDiscountAmount()).setScale(2, BigDecimal.ROUND_DOWN);
                    surplusAllDiscountAmount = surplusAllDiscountAmount.subtract(discountTaxAmount);
                    // discountTaxAmount 为含税金额，按税率计算折扣行的不含税金额
                    BigDecimal discountAmount = discountTaxAmount.divide(BigDecimal.ONE.add(new BigDecimal(itemTaxRate)), 2, BigDecimal.ROUND_HALF_UP);
                    BigDecimal discountTax = discountTaxAmount.subtract(discountAmount);
                    billDetailVo = new BillDetailVo(detailVo.getGoodsName(), discountTaxAmount, detailVo.getTaxRate(), discountTax,
                            detailVo.getRevenueCode(), detailVo.getRevenueName(),
                            detailVo.getPrivilegeFlag(), detailVo.getPrivilegeContent(), bill.getIncludeTaxFlag());
                } else {
                    //基础金额
                    BigDecimal amount = detailVo.getAmount();
                    if (!MathUtils.isZero(detailVo.getDeduction())) { //存在扣除额时扣减
                        amount = amount.subtract(detailVo.getDeduction());
                    }
                    // Net share: amount minus line deduction, over the base, times the discount,
                    // cut toward zero; a discount of 10 over lines of 100 and 200 gives -3.33 and
                    // -6.66, leaving -0.01 for the loop below. Tax is net times rate, rounded half
                    // up.
                    BigDecimal discountAmount = amount.divide(billTotalAmount, 100, BigDecimal.ROUND_HALF_UP)
                            .multiply(bill.getBillDiscountAmount()).setScale(2, BigDecimal.ROUND_DOWN);
                    surplusAllDiscountAmount = surplusAllDiscountAmount.subtract(discountAmount);
                    BigDecimal discountTax = discountAmount.multiply(new BigDecimal(itemTaxRate)).setScale(2, BigDecimal.ROUND_HALF_UP);
                    billDetailVo = new BillDetailVo(detailVo.getGoodsName(), discountAmount, detailVo.getTaxRate(), discountTax,
                            detailVo.getRevenueCode(), detailVo.getRevenueName(),
                            detailVo.getPrivilegeFlag(), detailVo.getPrivilegeContent(), bill.getIncludeTaxFlag());
                }
                discountItems.put(i + 1, billDetailVo);
                billDetailVo.setDetailRowNo(i + 1);
                bill.getBillDetail().add(i + 1, billDetailVo);
                // Steps past the inserted line so it is not itself taken as a discounted line.
                ++i;
                totalAmount = totalAmount.add(billDetailVo.getAmount());
                totalTaxAmount = totalTaxAmount.add(billDetailVo.getTaxAmount());
                includeTaxAmount = includeTaxAmount.add(billDetailVo.getIncludeTaxAmount());
            }
        }
        // Moves the rounding leftover onto inserted lines one DIFF_01 step (a cent, per the note
        // above) at a time, cycling until it is exactly zero; in the example one line goes from
        // -3.33 to -3.34 and the discounts total -10.00. Only net, inclusive and remain amounts
        // move; tax stays as computed.
        while (surplusAllDiscountAmount.compareTo(BigDecimal.ZERO) != 0) {

            List<BillDetailVo> billDetails = bill.getBillDetail();
            Set<Map.Entry<Integer, BillDetailVo>> entries = discountItems.entrySet();
            for (Map.Entry<Integer, BillDetailVo> entry : entries) {
                BillDetailVo billDetailVo = billDetails.get(entry.getKey());
                billDetailVo.setIncludeTaxAmount(billDetailVo.getIncludeTaxAmount().subtract(InvoiceConstant.DIFF_01));
                billDetailVo.setAmount(billDetailVo.getAmount().subtract(InvoiceConstant.DIFF_01));
                billDetailVo.setRemainAmount(bill.getIncludeTaxFlag() == 1 ? billDetailVo.getIncludeTaxAmount() : billDetailVo.getAmount());
                includeTaxAmount = includeTaxAmount.subtract(InvoiceConstant.DIFF_01);
                totalAmount = totalAmount.subtract(InvoiceConstant.DIFF_01);
                surplusAllDiscountAmount = surplusAllDiscountAmount.add(InvoiceConstant.DIFF_01);
                if (surplusAllDiscountAmount.compareTo(BigDecimal.ZERO) == 0) {
                    break;
                }
            }
        }
        // The request's bill totals are replaced by the recomputed sums, and the original
        // inclusive amount is set to the same value.
        bill.setIncludeTaxAmount(includeTaxAmount);
        bill.setTotalAmount(totalAmount);
        bill.setTotalTaxAmount(totalTaxAmount);
        bill.setOriginalIncludeTaxAmount(includeTaxAmount);
    }

    /**
     * A creator name sent in the request must match a "bos_user" name, else MsgException; a blank
     * name uses the current request's user.
     */
    private void setCreator(BillVo billVo, DynamicObject billObject) {
        if (!StringUtils.isEmpty(billVo.getCreator())) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", "id", new QFilter("name", "=", billVo.getCreator()).toArray());
            if (user == null) {
                throw new MsgException(String.format(ResManager.loadKDString("创建人(制单人) %s 不存在，请前往'基础服务'-'人员管理'中新增", "BillPushServiceImpl_16", "imc-sim-webapi", new Object[0]), billVo.getCreator()));
            }
            billObject.set("creator", user.getPkValue());
        } else {
            billObject.set("creator", RequestContext.get().getUserId());
        }
    }

    /**
     * 自动开票执行逻辑
     *
     * @param autoInvoice
     * @param autoMerge
     */
    public void executeAutoIssueInvoice(Set<Object> autoInvoice, Set<Object> autoMerge) {
        ArrayList<Object> pkValueList = new ArrayList<>(autoInvoice);
        pkValueList.addAll(autoMerge);
        DynamicObject[] bills = BusinessDataServiceHelper.load(pkValueList.toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
        for (DynamicObject bill : bills) {
            DynamicObjectCollection dynamicObjectCollection = bill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject billItem : dynamicObjectCollection) {
                if (StringUtils.isBlank(billItem.getString("goodscode"))) {
                    throw new MsgException(ResManager.loadKDString("税收分类编码不能为空，或开票名称未能匹配到开票项", "BillPushServiceImpl_17", "imc-sim-webapi", new Object[0]));
                }
            }
            // itemcount is reset from the stored entry count before issuing.
            bill.set("itemcount", dynamicObjectCollection.size());
        }
        LOGGER.info("BillPush bills length:" + bills.length);
        if (autoInvoice.size() > 0) {
            dealOpenApprovalWorkFlowMethod(Arrays.stream(bills).filter(bill -> autoInvoice.contains(bill.getPkValue())).toArray(DynamicObject[]::new));//开启审批流
        }
        if (autoMerge.size() > 0) {
            IssueInvoiceControlHelper.issueInvoice(Arrays.stream(bills).filter(bill -> autoMerge.contains(bill.getPkValue())).toArray(DynamicObject[]::new), 1, false, true);
        }
    }

    /**
     *
     * 处理开启审批流的逻辑
     * @param originalBillList 单据数组
     */
    private void dealOpenApprovalWorkFlowMethod(DynamicObject[] originalBillList) {
        String approval_switch_cfg = ImcConfigUtil.getValue(CacheKeyEnum.APPROVAL_WORK_FLOW_SWITCH.getConfigType(), CacheKeyEnum.APPROVAL_WORK_FLOW_SWITCH.getConfigKey());
        if (org.apache.commons.lang3.StringUtils.isBlank(approval_switch_cfg)) {
            IssueInvoiceControlHelper.issueInvoice(originalBillList, 1, false, false);
        } else if ("Y".equals(approval_switch_cfg)) {//开启审批流
            //将状态变为未提交开票
            for (DynamicObject originalBillObject : originalBillList) {
                originalBillObject.set("validstate", "0");
            }
            ImcSaveServiceHelper.update(originalBillList);
            //调用审批流API
            String sub_work_flow_class = ImcConfigUtil.getValue(CacheKeyEnum.APPROVAL_WORK_FLOW_CLASS.getConfigType(), CacheKeyEnum.APPROVAL_WORK_FLOW_CLASS.getConfigKey());
            // A blank class name fails with KDBizException after validstate has already been
            // stored.
            if (org.apache.commons.lang3.StringUtils.isBlank(sub_work_flow_class)) {
                String errorMsg = ResManager.loadKDString("开启工作流失败，原因是：未配置相关的实现子类！", "BillCreateServiceImpl_11", "imc-sim-webapi", new Object[] {});
                throw new KDBizException(errorMsg);
            } else {
                try {
                    // Any failure loading, creating or running the configured class, including an
                    // exception thrown by it, is reported as no matching implementation class.
                    Class<ExternalApprovalService> clazz = (Class<ExternalApprovalService>) Class.forName(sub_work_flow_class);
                    ExternalApprovalService externalApprovalService = clazz.newInstance();
                    externalApprovalService.dealOpenApprovalWorkFlowMethod(new JSONObject(), originalBillList);
                } catch (Exception e) {
                    String errorMsg = ResManager.loadKDString("开启工作流失败，原因是：未匹配到相关的实现子类！", "BillCreateServiceImpl_12", "imc-sim-webapi", new Object[] {});
                    throw new KDBizException(errorMsg);
                }
            }
        } else {
            IssueInvoiceControlHelper.issueInvoice(originalBillList, 1, false, false);
        }
    }

    /**
     * 校验日期
     */
    private ApiResult checkBillDate(BillVo billVo, DynamicObject billObject) {
        // Created per call; SimpleDateFormat instances are not thread-safe, so one must not be
        // shared as a static field.
        SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd");
        if (StringUtils.isNotBlank(billVo.getBillDate())) {
            try {
                billObject.set("billdate", sim.parse(billVo.getBillDate()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]对应单据日期[%2$s]格式不正确(yyyy-MM-dd)", "BillPushServiceImpl_18", "imc-sim-webapi", new Object[0]), billVo.getBillNo(), billVo.getBillDate()));
            }
        } else {
            billObject.set("billdate", new Date());
        }

        if (StringUtils.isNotBlank(billVo.getContractDate())) {
            try {
                billObject.set("contractdate", sim.parse(billVo.getContractDate()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]对应合同日期[%2$s]格式不正确(yyyy-MM-dd)", "BillPushServiceImpl_19", "imc-sim-webapi", new Object[0]), billVo.getBillNo(), billVo.getContractDate()));
            }
        }
        if (StringUtils.isNotBlank(billVo.getExchangeDate())) {
            try {
                billObject.set("exchangedate", sim.parse(billVo.getExchangeDate()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]对应汇率日期[%2$s]格式不正确(yyyy-MM-dd)", "BillPushServiceImpl_20", "imc-sim-webapi", new Object[0]), billVo.getBillNo(), billVo.getExchangeDate()));
            }
        }

        if (StringUtils.isNotBlank(billVo.getOriginalIssueTime())) {
            try {
                billObject.set("originalissuetime", sim.parse(billVo.getOriginalIssueTime()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]对应待冲蓝票日期[%2$s]格式不正确(yyyy-MM-dd)", "BillPushServiceImpl_21", "imc-sim-webapi", new Object[0]), billVo.getBillNo(), billVo.getOriginalIssueTime()));
            }
        }

        if (billVo.getEstateLeaseInfo() != null && StringUtils.isNotBlank(billVo.getEstateLeaseInfo().getStartLeaseDate())) {
            try {
                billObject.set("startleasedate", sim.parse(billVo.getEstateLeaseInfo().getStartLeaseDate()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]租赁期起日期[%2$s]格式不正确(yyyy-MM-dd)", "BillPushServiceImpl_22", "imc-sim-webapi", new Object[0]), billVo.getBillNo(), billVo.getEstateLeaseInfo().getStartLeaseDate()));
            }
        }

        if (billVo.getEstateLeaseInfo() != null && StringUtils.isNotBlank(billVo.getEstateLeaseInfo().getEndLeaseDate())) {
            try {
                billObject.set("endleasedate", sim.parse(billVo.getEstateLeaseInfo().getEndLeaseDate()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]租赁期止日期[%2$s]格式不正确(yyyy-MM-dd)", "BillPushServiceImpl_23", "imc-sim-webapi", new Object[0]), billVo.getBillNo(), billVo.getEstateLeaseInfo().getEndLeaseDate()));
            }
        }

        //旅客运输分录的出行日期统一处理成yyyy-MM-dd
        DynamicObjectCollection travelerCollection = billObject.getDynamicObjectCollection("travelers");
        // Travel dates are formatted and parsed again to drop the time of day.
        for (DynamicObject travelerItem : travelerCollection) {
            Date date = travelerItem.getDate("traveldate");
            if (date != null) {
                String traveler_date = sim.format(date);
                try {
                    travelerItem.set("traveldate", sim.parse(traveler_date));
                } catch (ParseException e) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]对应旅客运输分录中出行日期[%2$s]格式不正确(yyyy-MM-dd)", "BillPushServiceImpl_45", "imc-sim-webapi", new Object[0]), billVo.getBillNo(), traveler_date));
                }
            }
        }
        return null;
    }

    /**
     * Routes an auto-issued bill's key into autoMerge when its autoMerge flag is 1, otherwise into
     * autoInvoice, after checking negative bills against their blue invoice; bills not
     * auto-issued, or from source "5", get an empty split rule instead. Returns null on success.
     */
    private ApiResult warpDataByAutoInvoice(Set<Object> autoInvoice, Set<Object> autoMerge, BillVo billVo, DynamicObject billObject) {
        // Unless config SIM_BILL_AUTO_MERGE_1_ALLOW_PUSH is "1", a bill marked for auto-merge must
        // also be marked for auto-issue.
        boolean allowPush = "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.SIM_BILL_AUTO_MERGE_1_ALLOW_PUSH));
        if (!allowPush && billVo.getAutoMerge() == 1 && billVo.getAutoInvoice() != 1) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_IS_AUTO.getCode(), String.format(ResManager.loadKDString("单据编号[%s]的自动合并标志为合并时，自动开票标记需标记为自动开票状态", "BillPushServiceImpl_24", "imc-sim-webapi", new Object[0]), billVo.getBillNo()));
        }

        // Source "5" bills never join either set, even with autoInvoice 1.
        if (billVo.getAutoInvoice() == 1 && !"5".equals(billVo.getBillSource())) {
            //如果是负数单据
            if (billVo.getAutoInvoice() == 1 &&
                billVo.getBillProperty() == -1) {
                // Special invoices not applied for by the seller need info code, blue code and
                // blue number; other types that are not all-electronic need blue code and number;
                // all-electronic types need neither here.
                if (InvoiceUtils.isSpecialInvoice(billVo.getInvoiceType())) {    //如果是专票
                    if (!RedInfoConstant.ApplicantEnum.SALER.getCode().equals(billVo.getApplicant())) {
                        if (StringUtils.isBlank(billVo.getInfoCode())) {
                            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICECODE.getCode(), String.format(ResManager.loadKDString("单据编号[%s]负数专用发票红字信息表为空，不能自动开票", "BillPushServiceImpl_25", "imc-sim-webapi", new Object[0]), billVo.getBillNo()));
                        }
                        if (StringUtils.isBlank(billVo.getBlueinvoiceCode())) {
                            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICECODE.getCode(), String.format(ResManager.loadKDString("单据编号[%s]负数专用发票原蓝票代码为空，不能自动开票", "BillPushServiceImpl_26", "imc-sim-webapi", new Object[0]), billVo.getBillNo()));
                        }
                        if (StringUtils.isBlank(billVo.getBlueinvoiceNo())) {
                            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICECODE.getCode(), String.format(ResManager.loadKDString("单据编号[%s]负数专用发票原蓝票号码为空，不能自动开票", "BillPushServiceImpl_27", "imc-sim-webapi", new Object[0]), billVo.getBillNo()));
                        }
                    }
                } else {
                    if (StringUtils.isBlank(billVo.getBlueinvoiceCode())) {
                        if (!InvoiceUtils.isAllEInvoice(billVo.getInvoiceType())) {
                            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICECODE.getCode(), String.format(ResManager.loadKDString("单据编号[%s]自动开票原发票代码为空", "BillPushServiceImpl_28", "imc-sim-webapi", new Object[0]), billVo.getBillNo()));
                        }
                    }
                    if (StringUtils.isBlank(billVo.getBlueinvoiceNo())) {
                        if (!InvoiceUtils.isAllEInvoice(billVo.getInvoiceType())) {
                            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICENUMBER.getCode(), String.format(ResManager.loadKDString("单据编号[%s]自动开票原发票号码为空", "BillPushServiceImpl_29", "imc-sim-webapi", new Object[0]), billVo.getBillNo()));
                        }
                    }
                }
                // The blue invoice is looked up by code and number exactly as sent, without
                // trimming.
                QFilter filter = new QFilter("invoicecode", "=", billVo.getBlueinvoiceCode()).and("invoiceno", "=", billVo.getBlueinvoiceNo());
                String selFields = PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true);
                DynamicObject vatObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", selFields, filter.toArray());
                // When the blue invoice is stored, the absolute amount and tax may not exceed its
                // remaining red amount and red tax; e.g. -600 against a remaining 500 fails.
                if (null != vatObj) {
                    // 开票金额不能大于可红冲金额
                    if (billVo.getTotalAmount().abs().compareTo(vatObj.getBigDecimal("remainredamount").abs()) > 0) {
                        return ResponseVo.fail(ApiErrCodeEnum.OVER_CANRED_AMOUNT.getCode(), String.format(ResManager.loadKDString("单据编号[%s]金额大于发票可红冲金额", "BillPushServiceImpl_30", "imc-sim-webapi", new Object[0]), billVo.getBillNo()));
                    }
                    // 开票税额不能大于可冲红税额
                    if (billVo.getTotalTaxAmount().abs().compareTo(vatObj.getBigDecimal("canredtaxamount").abs()) > 0) {
                        return ResponseVo.fail(ApiErrCodeEnum.OVER_CANRED_AMOUNT.getCode(), String.format(ResManager.loadKDString("单据编号[%s]税额大于发票可冲红税额", "BillPushServiceImpl_31", "imc-sim-webapi", new Object[0]), billVo.getBillNo()));
                    }
                }

                //红字发票备注信息 = 对应正数发票代码号码 + 备注
                String firstRemark = String.format(ResManager.loadKDString("对应正数发票代码:%1$s号码:%2$s", "BillPushServiceImpl_32", "imc-sim-webapi", new Object[0]), billVo.getBlueinvoiceCode(), billVo.getBlueinvoiceNo());
                // The red remark is the blue-reference prefix plus the caller's remark; only a
                // combined remark is checked against 230 in GBK length, and the message gives the
                // caller's room, e.g. a 40-long prefix leaves 190.
                if (StringUtils.isBlank(billVo.getRemark())) {
                    billVo.setRemark(firstRemark);
                } else {
                    // 对接人备注
                    String inRemarkStr = billVo.getRemark();
                    billVo.setRemark(firstRemark.concat(inRemarkStr));
                    if (GBKUtils.getGBKLength(billVo.getRemark()) > 230) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_REMARK_OVER.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%1$s]红字发票备注长度超限,最大长度为%2$s", "BillPushServiceImpl_33", "imc-sim-webapi", new Object[0]),
                                        billVo.getBillNo(), 230-GBKUtils.getGBKLength(firstRemark)));
                    }
                }
            }

            //是合并的数据丢入需要合并的数据集合
            if (billVo.getAutoMerge() == 1) {
                autoMerge.add(billObject.getPkValue());
            } else {
                //非合并的数据丢到上面
                autoInvoice.add(billObject.getPkValue());
            }

        } else {
            //不自动开票，就是拆分策略为空
            billObject.set("splitrule", "");
        }
        return null;
    }

    /**
     * Resolves organisation and seller, sets orgId, then picks a device for bills that are not
     * all-electronic. With an org code, seller tax number and name are filled from the
     * organisation when blank and must equal it when sent; without one, the seller tax number is
     * required and locates the organisation.
     */
    private void warpOrgId(BillVo billVo, String businessSystemCode) {
        DynamicObject orgDynamicObject;
        SaleInfo saleInfo;
        if (StringUtils.isNotBlank(billVo.getOrgCode())) {
            // Org codes from this business system are third-party numbers and are mapped to
            // platform org numbers first.
            if ("KINGDEECLOUD".equals(businessSystemCode)) {
                // 此处的orgCode是云星空传入的组织编码，需转换
                billVo.setOrgCode(ThirdOrgHelper.getOrgNumberByThirdOrgNumber(billVo.getOrgCode()));
            }
            //通过组织编码获取组织纳税人识别号
            orgDynamicObject = TaxUtils.getOrgDynamicObjectByOrgNumber(billVo.getOrgCode());
            saleInfo = TaxUtils.getSaleInfoByOrgDynamicObject(orgDynamicObject);
            if (StringUtils.isEmpty(billVo.getSellerTaxpayerId())) {
                billVo.setSellerTaxpayerId(saleInfo.getSaleTaxNo());
            } else if (!saleInfo.getSaleTaxNo().equals(billVo.getSellerTaxpayerId())) {
                throw new MsgException(String.format(ResManager.loadKDString("组织编号%s与传入的销方税号不匹配", "BillPushServiceImpl_34", "imc-sim-webapi", new Object[0]), billVo.getOrgCode()));
            }

            if (StringUtils.isEmpty(billVo.getSellerName())) {
                billVo.setSellerName(saleInfo.getSaleName());
            } else if (!saleInfo.getSaleName().equals(billVo.getSellerName())) {
                throw new MsgException(String.format(ResManager.loadKDString("组织编号%s与传入的销方名称不匹配", "BillPushServiceImpl_44", "imc-sim-webapi", new Object[0]), billVo.getOrgCode()));
            }
        } else {
            if (StringUtils.isEmpty(billVo.getSellerTaxpayerId())) {
                throw new MsgException(ApiErrCodeEnum.NON_SELLER_INFO.getCode(), ApiErrCodeEnum.NON_SELLER_INFO.getMsg());
            }
            orgDynamicObject = TaxUtils.getOrgDynamicObjectByTaxNo(billVo.getSellerTaxpayerId());
            saleInfo = TaxUtils.getSaleInfoByOrgDynamicObject(orgDynamicObject);
        }
        LOGGER.info(String.format("BillPush 传入的税号是：%s,orgCode是：%s,设备编号是：%s", billVo.getSellerTaxpayerId(), billVo.getOrgCode(), billVo.getDeviceNo()));
        // orgId comes from the resolved organisation in both branches; permission checks, title
        // settings and goods mapping in processer read it.
        billVo.setOrgId(orgDynamicObject.getLong("id"));
        //全电发票不处理设备
        if (InvoiceUtils.isAllEInvoice(billVo.getInvoiceType())) {
            // All-electronic invoices use no device, so device and terminal stay as sent.
            return;
        }

        DynamicObject equipmentDynamicObject = null;
        if (StringUtils.isNotBlank(billVo.getDeviceNo())) {
            equipmentDynamicObject = EquipmentUtil.getEquipmentDynamicObjectByDevNo(billVo.getDeviceNo(), billVo.getSellerTaxpayerId());
            // An explicit device must exist for this seller; for auto-issue it must also not be
            // disabled ("disen" "0").
            if (equipmentDynamicObject == null) {
                throw new MsgException(ApiErrCodeEnum.FIND_EQINFO_NOTFINDEQ.getCode(), ApiErrCodeEnum.FIND_EQINFO_NOTFINDEQ.getMsg());
            }
            // 判断设备是否启用
            if (billVo.getAutoInvoice() == 1 && "0".equalsIgnoreCase(equipmentDynamicObject.getString("disen"))) {
                throw new MsgException(String.format(ResManager.loadKDString("单据%1$s对应的设备%2$s已经被禁用", "BillPushServiceImpl_35", "imc-sim-webapi", new Object[0]), billVo.getBillNo(), billVo.getDeviceNo()));
            }
        } else {
            // Without a device, config chooses: the default config value means no random pick;
            // "ALL" picks any active device; otherwise the value is read as a JSON object keyed by
            // business system code, and a parse failure or missing key leaves eqType null.
            String randomEq = ImcConfigUtil.getValue(CacheKeyEnum.SIM_BILL_RANDOM_EQUIPMENT);
            String eqType = null;
            if (!CacheKeyEnum.SIM_BILL_RANDOM_EQUIPMENT.getDefaultValue().equals(randomEq)) {
                //随机类型
                if ("ALL".equalsIgnoreCase(randomEq)) {
                    eqType = "ALL";
                } else {
                    try {
                        JSONObject json = JSONObject.parseObject(randomEq);
                        //按来源系统取配置
                        eqType = json.getString(businessSystemCode);
                    } catch (Exception e) {
                        //ignore
                    }

                }
                if (eqType != null) {
                    equipmentDynamicObject = EquipmentUtil.getRandomActiveEquipmentByOrgDynamicObject(orgDynamicObject, eqType, billVo.getInvoiceType());
                }
            }
            // The organisation's default device is used only when no random type applied; a random
            // type that finds nothing does not fall back to it.
            if(eqType == null && equipmentDynamicObject == null) {
                equipmentDynamicObject = EquipmentUtil.getDefaultEquipmentByOrgDynamicObject(orgDynamicObject);
            }
            // Bills not auto-issued may go on without a device; auto-issued ones fail with
            // INV_STOCK_NON_DEVICE.
            if (equipmentDynamicObject == null && billVo.getAutoInvoice() == 1) {
                throw new MsgException(ApiErrCodeEnum.INV_STOCK_NON_DEVICE.getCode(), ApiErrCodeEnum.INV_STOCK_NON_DEVICE.getMsg());
            }
            // A found device sets deviceNo and, for type "8", may fill the terminal through
            // setDefaultTerminalNo.
            if (equipmentDynamicObject != null) {
                billVo.setDeviceNo(equipmentDynamicObject.getString("equipmentno"));
                // 查询开票终端
                setDefaultTerminalNo(billVo, saleInfo, equipmentDynamicObject);
            }
        }

    }


    /**
     * 处理明细数据，匹配出开票项
     *
     * @param bills
     * @param orgId
     */
    private static void goodsMapping(List<BillVo> bills, Set<String> billNos, Map<String, DynamicObject> pushGoodsInfoData, boolean condition, long orgId, Map<String, Object> invItemConfig) {
        boolean completion = MaterialToGoodsInfoHelp.getCompletion(orgId);
        // invItemConfig may be null; its flag is read from the value's text, so only text parsing
        // as "true", in any case, selects the first mode.
        if (null != invItemConfig && Boolean.parseBoolean(String.valueOf(invItemConfig.get(InvItemSettingConstant.BusTypeEnum.ORGINAL_BILL_NEW.getValue())))) {
            Pair<Map<String, DynamicObject>, Map<String, DynamicObject>> goodsNameAndCodeMap = getGoodsNameAndCodeMap(bills, orgId);
            UnitConversionHelp unitConversionHelp = new UnitConversionHelp();
            for (BillVo bill : bills) {
                for (BillDetailVo detailVo : bill.getBillDetail()) {
                    if (StringUtils.isBlank(detailVo.getMaterialType())) {
                        detailVo.setMaterialType(null);
                    }
                    if (GoodsInfoConstant.PushMatchRulesEnum.GOODS_INFO.getCode().equals(bill.getPushMatchRules())
                        || condition) {
                        MaterialToGoodsInfoHelp.fillInGoodsInfo(detailVo, goodsNameAndCodeMap.getKey(), goodsNameAndCodeMap.getValue(), false, false);

                        // A detail whose code or name is a key of the maps counts as mapped and
                        // skips the material lookup.
                        if (goodsNameAndCodeMap.getValue().containsKey(detailVo.getGoodsCode())
                            || goodsNameAndCodeMap.getKey().containsKey(detailVo.getGoodsName())) {
                            LOGGER.info(String.format("编号：%s，名称：%s 作为开票项映射成功", detailVo.getGoodsCode(), detailVo.getGoodsName()));
                            continue;
                        }
                    }
                    DynamicObject goodByMaterial;
                    // condition selects the material lookup; otherwise the push mapping loaded in
                    // processer is used, which is empty when getLoadTag said no.
                    if (condition) {
                        goodByMaterial = MaterialToGoodsInfoHelp.getGoodInfoByMaterial(bill, detailVo.getGoodsCode(), detailVo.getGoodsName(), orgId);
                    } else {
                        goodByMaterial = MaterialToGoodsInfoHelp.getMappingGoodsInfo(detailVo, bill.getPushMatchRules(), pushGoodsInfoData);
                    }
                    if (null != goodByMaterial) {
                        MaterialToGoodsInfoHelp.setDetail(detailVo, goodByMaterial, bill.getFillValueRule());
                        //默认物料规则时换算明细单位
                        if (GoodsInfoConstant.PushMatchRulesEnum.DEFAULT_MATERIAL.getCode().equals(bill.getPushMatchRules())) {
                            // Unit conversion from the matched item applies only under the
                            // DEFAULT_MATERIAL rule.
                            unitConversionHelp.setUnitConversion(goodByMaterial, detailVo);
                        }
                    }
                }
            }
            return;
        }

        // Completion mode fills every detail from the name and code maps with completion on and
        // the organisation's policy-flag setting.
        if (completion) {
            Pair<Map<String, DynamicObject>, Map<String, DynamicObject>> goodsNameAndCodeMap = getGoodsNameAndCodeMap(bills, orgId);
            boolean isCompletionPolicylogo = MaterialToGoodsInfoHelp.getCompletionPolicylogo(orgId);
            for (BillVo bill : bills) {
                for (BillDetailVo detailVo : bill.getBillDetail()) {
                    if (StringUtils.isBlank(detailVo.getMaterialType())) {
                        detailVo.setMaterialType(null);
                    }
                    MaterialToGoodsInfoHelp.fillInGoodsInfo(detailVo, goodsNameAndCodeMap.getKey(), goodsNameAndCodeMap.getValue(), true, isCompletionPolicylogo);
                }
            }
            return;
        }
        LOGGER.info(String.format("API推单开关未打开,billNo：%s未进行开票项映射", JSON.toJSONString(billNos)));
    }

    /**
     * 获得包含了所有名称和编码一样的开票项的两个map 用于开票项的判断
     *
     * @param bills
     * @param orgId
     * @return
     */
    private static Pair<Map<String, DynamicObject>, Map<String, DynamicObject>> getGoodsNameAndCodeMap(List<BillVo> bills, long orgId) {
        Set<String> goodsNameSet = new HashSet<>(bills.size());
        Set<String> goodsCodeSet = new HashSet<>(bills.size());
        for (BillVo bill : bills) {
            List<BillDetailVo> billDetail = bill.getBillDetail();
            for (BillDetailVo billDetailVo : billDetail) {
                goodsNameSet.add(billDetailVo.getGoodsName());
                goodsCodeSet.add(billDetailVo.getGoodsCode());
            }
        }

        // One cache call per key type for the whole batch rather than one per detail.
        Map<String, DynamicObject> goodsNameMap = GoodsInfoCacheHelper.getGoodsInfo("name", orgId, goodsNameSet);
        Map<String, DynamicObject> goodsCodeMap = GoodsInfoCacheHelper.getGoodsInfo("number", orgId, goodsCodeSet);
        return Pair.of(goodsNameMap, goodsCodeMap);
    }

    /**
     * Prepares raw values before conversion: length-checks header and detail extension fields,
     * copies detailId to billSourceId when set, strips configured strings from goods names and
     * specifications, normalises price and quantity, and records original values on each detail.
     */
    private void saveOriginalItemData(BillVo billVo) {

        List<BillDetailVo> billDetail = billVo.getBillDetail();
        // checkLength tests each argument, so the label built with the bill number is tested as
        // well as the field; the exception carries a fixed message, not the label.
        checkLength(billVo.getTextField1(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi", new Object[0]), billVo.getBillNo(), ResManager.loadKDString("扩展字段1", "BillPushServiceImpl_37", "imc-sim-webapi", new Object[0])));
        checkLength(billVo.getTextField2(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi", new Object[0]), billVo.getBillNo(), ResManager.loadKDString("扩展字段2", "BillPushServiceImpl_38", "imc-sim-webapi", new Object[0])));
        checkLength(billVo.getTextField3(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi", new Object[0]), billVo.getBillNo(), ResManager.loadKDString("扩展字段3", "BillPushServiceImpl_39", "imc-sim-webapi", new Object[0])));
        checkLength(billVo.getTextField4(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi", new Object[0]), billVo.getBillNo(), ResManager.loadKDString("扩展字段4", "BillPushServiceImpl_40", "imc-sim-webapi", new Object[0])));
        checkLength(billVo.getTextField5(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi", new Object[0]), billVo.getBillNo(), ResManager.loadKDString("扩展字段5", "BillPushServiceImpl_41", "imc-sim-webapi", new Object[0])));

        // Config holds a comma-separated list of strings to remove; blank config turns removal
        // off.
        String CharParam = ImcConfigUtil.getValue(CacheKeyEnum.SIM_REPLACE_SPCIAL_CHARACTERS.getConfigType(), CacheKeyEnum.SIM_REPLACE_SPCIAL_CHARACTERS.getConfigKey());
        boolean flag = StringUtils.isNotBlank(CharParam);
        for (BillDetailVo billItem : billDetail) {
            if (!StringUtils.isEmpty(billItem.getDetailId())) {
                billItem.setBillSourceId(billItem.getDetailId());
            }
            // The original goods name is captured before configured strings are removed.
            billItem.setOriGoodsName(billItem.getGoodsName());
            if (flag) {
                replaceSpecialChar(CharParam, billItem);
            }
            // Price and quantity are normalised first, so the original quantity and price recorded
            // below are the normalised strings.
            billItem.setPrice(UnitPriceHelper.getStrValue(billItem.getPrice(), "单价"));
            billItem.setQuantity(UnitPriceHelper.getStrValue(billItem.getQuantity(), "数量"));
            billItem.setOriNum(billItem.getQuantity());
            billItem.setOriUnit(billItem.getUnits());
            billItem.setOriUnitPrice(billItem.getPrice());
            checkLength(billItem.getExtraField(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi", new Object[0]), billVo.getBillNo(), ResManager.loadKDString("明细扩展字段1", "BillPushServiceImpl_42", "imc-sim-webapi", new Object[0])));
            checkLength(billItem.getExtraField2(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi", new Object[0]), billVo.getBillNo(), ResManager.loadKDString("明细扩展字段1", "BillPushServiceImpl_42", "imc-sim-webapi", new Object[0])));
            checkLength(billItem.getExtraField3(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi", new Object[0]), billVo.getBillNo(), ResManager.loadKDString("明细扩展字段1", "BillPushServiceImpl_42", "imc-sim-webapi", new Object[0])));
            checkLength(billItem.getExtraField4(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi", new Object[0]), billVo.getBillNo(), ResManager.loadKDString("明细扩展字段1", "BillPushServiceImpl_42", "imc-sim-webapi", new Object[0])));
            checkLength(billItem.getExtraField5(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi", new Object[0]), billVo.getBillNo(), ResManager.loadKDString("明细扩展字段1", "BillPushServiceImpl_42", "imc-sim-webapi", new Object[0])));
        }
    }

    /**
     * Applies each configured string, in list order, to the goods name and then to the
     * specification; blank values pass through unchanged.
     */
    private void replaceSpecialChar(String charParam, BillDetailVo billItem) {

        String[] charArray = charParam.split(",");
        String goodsName = billItem.getGoodsName();
        for (String s : charArray) {
            goodsName = getReplacedChar(goodsName, s);
        }
        billItem.setGoodsName(goodsName);
        String spec = billItem.getSpecification();
        for (String s : charArray) {
            spec = getReplacedChar(spec, s);
        }
        billItem.setSpecification(spec);
    }

    /**
     * Removes s until none is left, since removal can join pieces into a new match: with s "ab",
     * "aabb" becomes "ab" and then empty. Blank input returns unchanged.
     */
    private String getReplacedChar(String goodsName, String s) {
        if (StringUtils.isBlank(goodsName)) {
            return goodsName;
        }
        String result = goodsName.replace(s, "");
        if (!result.contains(s)) {
            return result;
        }
        return getReplacedChar(result, s);
    }

    /**
     * Blank arguments are skipped; any other argument over 150 in GBK length throws MsgException.
     */
    private void checkLength(String... args) {
        for (String arg : args) {
            if (!StringUtils.isBlank(arg)) {
                if (GBKUtils.getGBKLength(arg) > 150) {
                    throw new MsgException(ResManager.loadKDString("主数据或明细扩展字段超长", "BillPushServiceImpl_43", "imc-sim-webapi", new Object[0]));
                }
            }
        }
    }

    /**
     * Maps applicant "2" to "0" and passes any other value through unchanged, null included.
     */
    private String getSalerOrBuyer(DynamicObject bill) {
        if ("2".equals(bill.getString("applicant"))) {
            return "0";
        }
        return bill.getString("applicant");
    }

    /**
     * Applies header extension JSON to the bill and each detail's extension JSON to the entry at
     * the same index; it relies on conversion keeping detail order, including lines inserted by
     * processBillAllDiscount.
     */
    private void setExtJsonData(BillVo billVo, DynamicObject billObject) {

        // 扩展信息
        JSONObject extJson = billVo.getExtJson();
        setExtJsonData(extJson, billObject);
        DynamicObjectCollection dynamicObjectCollection = billObject.getDynamicObjectCollection("sim_original_bill_item");
        List<BillDetailVo> billDetailList = billVo.getBillDetail();
        if (CollectionUtils.isNotEmpty(billDetailList)) {
            for (int i = 0; i < billDetailList.size(); i++) {
                BillDetailVo billDetailVo = billDetailList.get(i);
                JSONObject detailExtJson = billDetailVo.getExtJson();
                setExtJsonData(detailExtJson, dynamicObjectCollection.get(i));
            }
        }
    }

    /**
     * Only keys naming a field of the object are applied; decimal and date-time fields are
     * converted, others set as given; null or empty JSON does nothing.
     */
    private void setExtJsonData(JSONObject extJson, DynamicObject dynamicObject) {
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        if (extJson != null && !extJson.isEmpty()) {
            for (String key : extJson.keySet()) {
                //装填数据
                if (DynamicObjectUtil.checkDynamicObjectHasField(dynamicObject, key)) {
                    final IDataEntityProperty property = properties.get(key);
                    if (property instanceof DecimalProp) {
                        dynamicObject.set(key, extJson.getBigDecimal(key));
                    } else if (property instanceof DateTimeProp) {
                        dynamicObject.set(key, extJson.getTimestamp(key));
                    } else {
                        dynamicObject.set(key, extJson.get(key));
                    }
                }
            }
        }
    }

    /**
     * 将已保存的开票申请单数据转换为推送格式，用于预览
     */
    private void formatBillData(BillVo billVo, DynamicObject dynamicObject) {
        billVo.setBuyerTaxpayerId(dynamicObject.getString("buyertaxno"));
        billVo.setBuyerBankAndAccount(dynamicObject.getString("buyerbank"));
        billVo.setBuyerAddressAndTel(dynamicObject.getString("buyeraddr"));
        billVo.setBuyerRecipientPhone(dynamicObject.getString("buyerphone"));
        billVo.setBuyerRecipientMail(dynamicObject.getString("buyeremail"));
        billVo.setSellerTaxpayerId(dynamicObject.getString("salertaxno"));
        billVo.setSellerName(dynamicObject.getString("salerName"));
        billVo.setSellerBankAndAccount(dynamicObject.getString("salerbank"));
        billVo.setSellerAddressAndTel(dynamicObject.getString("saleraddr"));
        billVo.setIncludeTaxFlag(dynamicObject.getInt("hsbz"));
        billVo.setDeviceNo(dynamicObject.getString("jqbh"));
        billVo.setRemark(dynamicObject.getString("invoiceremark"));
        billVo.setIncludeTaxAmount(dynamicObject.getBigDecimal("totalamount"));
        billVo.setTotalAmount(dynamicObject.getBigDecimal("invoiceamount"));
        billVo.setTotalTaxAmount(dynamicObject.getBigDecimal("totaltax"));
        billVo.setSplitMergeCode(dynamicObject.getString("splitrule"));
        billVo.setCreator(dynamicObject.getDynamicObject("creator").getString("name"));
        billVo.setMergeRule(dynamicObject.getDynamicObject("mergeRule").getString("id"));
        List<BillDetailVo> billDetailVoList = Lists.newArrayListWithCapacity(0);
        for (DynamicObject item : dynamicObject.getDynamicObjectCollection("sim_original_bill_item")) {
            // The goods reference is replaced by its id before serialising, as orgId is in
            // processer.
            item.set("goodsid", item.getDynamicObject("goodsid").getLong("id"));
            BillDetailVo billDetailVo = JSON.parseObject(SerializationUtils.toJsonString(item), BillDetailVo.class);
            billDetailVo.setLineProperty(item.getInt("rowtype"));
            billDetailVo.setGoodsCode(item.getString("spbm"));
            billDetailVo.setRevenueCode(item.getString("goodscode"));
            billDetailVo.setTaxAmount(item.getBigDecimal("tax"));
            billDetailVo.setPrice(item.getString("unitprice"));
            billDetailVo.setQuantity(item.getString("num"));
            billDetailVo.setUnits(item.getString("unit"));
            billDetailVoList.add(billDetailVo);
        }
        billVo.setBillDetail(billDetailVoList);
        // Only "E03" and "E06" nested info is rebuilt; other special types keep whatever
        // serialisation filled.
        if ("E03".equals(billVo.getSpecialType())) {
            //不动产信息
            BillBuildInfoVo buildInfo = new BillBuildInfoVo();
            buildInfo.setLandTaxNo(dynamicObject.getString("landtaxno"));
            buildInfo.setDetailAddress(dynamicObject.getString("detailaddress"));
            buildInfo.setCrossCitySign(dynamicObject.getString("crosscitysign"));
            buildInfo.setBuildingName(dynamicObject.getString("buildingname"));
            buildInfo.setSimpleAddress(dynamicObject.getDynamicObject("simpleaddress").getString("name"));
            billVo.setBuildInfo(buildInfo);
        } else if ("E06".equals(billVo.getSpecialType())) {
            //不动产租赁信息
            BillEstateLeaseInfoVo estateLeaseInfo = new BillEstateLeaseInfoVo();
            estateLeaseInfo.setStartLeaseDate(dynamicObject.getString("startleasedate"));
            estateLeaseInfo.setEstateId(dynamicObject.getString("estateid"));
            estateLeaseInfo.setEndLeaseDate(dynamicObject.getString("endleasedate"));
            estateLeaseInfo.setDetailAddress(dynamicObject.getString("detailaddress"));
            estateLeaseInfo.setCrossCitySign(dynamicObject.getString("crosscitysign"));
            estateLeaseInfo.setAreaunit(dynamicObject.getString("areaunit"));
            estateLeaseInfo.setSimpleAddress(dynamicObject.getDynamicObject("simpleaddress").getString("name"));
            billVo.setEstateLeaseInfo(estateLeaseInfo);
        }
    }

    /**
     * 合并拆分单据生成预览数据，保存后返回预览链接
     */
    private ApiResult billPreviewDataHandle(Map<DynamicObject, Integer> previewMap, BillPreviewVo billPreviewVo) {
        if (CollectionUtils.isNotEmpty(previewMap.keySet())) {
            List<DynamicObject> invoices = Lists.newArrayList();
            for (Map.Entry<DynamicObject, Integer> previewEntry : previewMap.entrySet()) {
                DynamicObject data = previewEntry.getKey();
                // The merge rule field holds an id string here; it is swapped for the loaded rule
                // object the merge helper works with. The split rule is looked up by name.
                long mergeRule = Long.parseLong(data.getString("mergerule"));
                DynamicObject mergeRuleDynamic = BusinessDataServiceHelper.loadSingle("bdm_merge_rule_strategy",
                        PropertieUtil.getAllPropertiesSplitByComma("bdm_merge_rule_strategy", true),
                        new QFilter("id", "=", mergeRule).toArray());
                DynamicObject splitRuleDynamic = BusinessDataServiceHelper.loadSingle("bdm_inv_split_rule_strate",
                        PropertieUtil.getAllPropertiesSplitByComma("bdm_inv_split_rule_strate", true),
                        new QFilter("name", "=", data.getString("splitrule")).toArray());
                data.set("mergerule", mergeRuleDynamic);
                // mergeBill false keeps each bill separate from the others; detail lines are
                // merged only when the bill's autoMerge flag is 1.
                MergeRequestDTO request = new MergeRequestDTO.Builder().bills(new DynamicObject[]{data})
                        .mergeBill(false).mergeBillDetail(previewEntry.getValue() == 1)
                        .setJqbh(data.getString("jqbh")).build();
                try {
                    MergeResponseDTO mergeResponseDTO = new BillMergeHelper().mergeBill(request);
                    SplitRequestDTO splitRequest = new SplitRequestDTO();
                    for (DynamicObject mergeBill : mergeResponseDTO.getBills()) {
                        splitRequest.setBill(mergeBill);
                        splitRequest.setRuleObj(splitRuleDynamic);
                        splitRequest.setBillNoMap(mergeResponseDTO.getBillNoMap());
                        // Each merged bill is split with its own device number and the bill-number
                        // map from the merge.
                        SplitResponseDTO splitResponseDTO = BillSplitHelper.splitBill(splitRequest, mergeBill.getString("jqbh"));
                        invoices.addAll(splitResponseDTO.getInvoices());
                    }
                } catch (Exception e) {
                    // One failing bill fails the whole preview with CREATEURL_FAIL; the exception
                    // is neither logged nor returned.
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PREVIEW_CREATEURL_FAIL.getCode(), ApiErrCodeEnum.BILL_PREVIEW_CREATEURL_FAIL.getMsg());
                }
            }
            // All-electronic invoices take the remark produced by the e-invoice file builder, so
            // the preview shows that remark.
            for (DynamicObject invoice : invoices) {
                if (InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
                    FullDigitalEInvoice eInvoice = AllEleInvoiceFileHelper.createFullDigitalEInvoice(invoice);
                    invoice.set("remark", eInvoice.getRemark());
                }
            }
            // datas and invoices share indexes, which the "E05" loop below relies on to copy area
            // unit and estate id from the stored sale rows.
            List<BillPreviewData> datas = JSON.parseArray(SerializationUtils.toJsonString(invoices), BillPreviewData.class);
            // 不动产销售分录的面积单位与房屋产权证书号
            for (int i = 0; i < datas.size(); i++) {
                if ("E05".equalsIgnoreCase(invoices.get(i).getString("specialtype"))) {
                    for (int j = 0; j < datas.get(i).getEstatesales().size(); j++) {
                        DynamicObject estateSale = invoices.get(i).getDynamicObjectCollection("estatesales").get(j);
                        ((BillEstateSaleItemVo) datas.get(i).getEstatesales().get(j)).setAreaunit(estateSale.getString("saleunit"));
                        ((BillEstateSaleItemVo) datas.get(i).getEstatesales().get(j)).setEstateId(estateSale.getString("saleestateid"));
                    }
                }
            }
            // The TreeSet gives sorted, distinct group keys, so records are created in key order.
            Set<String> billNos = new TreeSet<>();
            for (BillPreviewData data : datas) {
                data.setCrosscitysign(BillPreviewData.crossCityFormat(data.getCrosscitysign()));
                data.setTotalamountbig(ConvertUpMoneyUtils.toChinese(String.valueOf(data.getTotalamount())));
                // A zero total counts as positive, as in processer.
                data.setBillproperties(data.getTotalamount().compareTo(BigDecimal.ZERO) < 0 ? -1 : 1);
                // For these types the simple address holds an admin-division id; it is replaced by
                // the division name when found and joined with the detail address.
                if ("E03".equalsIgnoreCase(data.getSpecialtype()) || "E06".equalsIgnoreCase(data.getSpecialtype())) {
                    DynamicObject adminDivision = BusinessDataServiceHelper.loadSingle("bdm_admindivision", "name",
                            new QFilter("id", "=", Long.parseLong(data.getSimpleaddress())).toArray());
                    if (adminDivision != null) {
                        data.setSimpleaddress(adminDivision.getString("name"));
                    }
                    data.setAddress(BillPreviewData.addressFormat(data.getSimpleaddress(), data.getDetailaddress()));
                }
                for (BillPreviewData.items item : data.getItems()) {
                    item.setTaxrate(BillPreviewData.taxRateFormat(item.getTaxrate()));
                }
                billNos.add(data.getBatchbelong());
            }
            // A password is used unless needPassword is "N" or "n"; the code is 6 random letters
            // and digits from SecureRandom, shared by every record of this call.
            boolean needPassword = true;
            if (billPreviewVo.getNeedPassword() != null && "N".equalsIgnoreCase(billPreviewVo.getNeedPassword())) {
                needPassword = false;
            }
            String url = RequestContext.getOrCreate().getClientFullContextPath()
                    + "?formId=sim_invoicing_preview&userId=Guest&key=";
            String originBillSeq = "";
            String urlCode = "";
            if (needPassword) {
                urlCode = RandomStringUtils.random(6, 0, 0, true, true, null, new SecureRandom());
            }
            for (String billNo : billNos) {
                // Within a group, invoices get billSeq 0, 1, 2 in list order, and the group's
                // amount, tax and total are summed.
                int invoiceIndex = 0;
                List<BillPreviewData> list = new ArrayList<>();
                for (BillPreviewData billPreviewData : datas) {
                    if (billNo.equals(billPreviewData.getBatchbelong())) {
                        billPreviewData.setBillSeq(invoiceIndex);
                        list.add(billPreviewData);
                        invoiceIndex++;
                    }
                }
                BigDecimal amount = BigDecimal.ZERO;
                BigDecimal totalTax = BigDecimal.ZERO;
                BigDecimal totalAmount = BigDecimal.ZERO;
                for (BillPreviewData billPreviewData : list) {
                    amount = amount.add(billPreviewData.getInvoiceamount());
                    totalTax = totalTax.add(billPreviewData.getTotaltax());
                    totalAmount = totalAmount.add(billPreviewData.getTotalamount());
                }
                DynamicObject previewData = BusinessDataServiceHelper.newDynamicObject("sim_invoice_preview_data");
                previewData.set("createtime", new Date());
                // Expiry is now plus saveDate days, or one day when blank; checkBillPreview
                // already limited saveDate to 1 to 90.
                if (StringUtils.isBlank(billPreviewVo.getSaveDate())) {
                    previewData.set("expiretime", DateUtils.addDay(new Date(), 1));
                } else {
                    previewData.set("expiretime", DateUtils.addDay(new Date(), Integer.parseInt(billPreviewVo.getSaveDate())));
                }
                previewData.set("jsonstring_tag", SerializationUtils.toJsonString(list));
                previewData.set("amount", amount);
                previewData.set("totalamount", totalAmount);
                previewData.set("totaltax", totalTax);
                previewData.set("billno", billNo);
                previewData.set("password", urlCode);
                // Saved twice: the first save assigns the id, the second stores originbillseq,
                // which for every group is the first group's id, so one link key ties together all
                // records of the call.
                ImcSaveServiceHelper.save(previewData);
                // 同一批次的预览数据以第一条的主键关联
                if (originBillSeq.isEmpty()) {
                    originBillSeq = previewData.getString("id");
                }
                previewData.set("originbillseq", originBillSeq);
                ImcSaveServiceHelper.save(previewData);
            }
            // No groups means merge and split produced no invoices, so no link can be built.
            if (originBillSeq.isEmpty()) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PREVIEW_CREATEURL_FAIL.getCode(), ApiErrCodeEnum.BILL_PREVIEW_CREATEURL_FAIL.getMsg());
            }
            url = url + originBillSeq;
            Map<String, String> returnData = Maps.newHashMapWithExpectedSize(0);
            returnData.put("previewUrl", url);
            // Both branches return the same message; the password is added only when one was
            // generated.
            if (needPassword) {
                returnData.put("password", urlCode);
                return ResponseVo.success("链接生成成功", SerializationUtils.toJsonString(returnData));
            }
            return ResponseVo.success("链接生成成功", SerializationUtils.toJsonString(returnData));
        }
        return ResponseVo.fail("-10001", "PreviewMap is Empty");
    }

    /**
     * 清理与业务类型不符的特定业务分录
     */
    private void dealClearSpecialItemsMethod(DynamicObject invoiceDynamicObject) {
        String specialType = invoiceDynamicObject.getString("specialtype");
        if (!"E09".equals(specialType)) {
            invoiceDynamicObject.getDynamicObjectCollection("travelers").clear();
        }
        if (!"E05".equals(specialType)) {
            invoiceDynamicObject.getDynamicObjectCollection("estatesales").clear();
            invoiceDynamicObject.set("cobuyerflag", null);
            invoiceDynamicObject.getDynamicObjectCollection("cobuyers").clear();
        }
        if (!"E04".equals(specialType)) {
            invoiceDynamicObject.getDynamicObjectCollection("freights").clear();
        }
    }

    /**
     * A blank request value falls back to the organisation's bdm parameter named by param;
     * otherwise, or for any other param name, checkShowBank decides from the value.
     */
    public static boolean getShowBank(Long orgId, String showBank, String param) {
        if (StringUtils.isEmpty(showBank)) {
            if ("showbuyerbank".equals(param)) {
                return SystemParameterHelper.getBdmParameterBoolean(orgId, "showbuyerbank");
            }
            if ("showsalerbank".equals(param)) {
                return SystemParameterHelper.getBdmParameterBoolean(orgId, "showsalerbank");
            }
        }
        return AllEleIssueInvoiceImpl.checkShowBank(showBank);
    }



    /**
     * 部分红冲 处理红字确认单以及原蓝票信息
     *
     * @return
     */
    private DynamicObject doPartRed(BillVo billVo) {
        if (StringUtils.isEmpty(billVo.getRedReason())) {
            throw new KDBizException(String.format(ResManager.loadKDString("开票申请单：%1$s,部分红冲时红冲原因不能为空", "BillPushServiceImpl_51", "imc-sim-webapi", new Object[0]), billVo.getBillNo()));
        }

        if (RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode().equals(billVo.getRedReason())) {
            throw new KDBizException(String.format(ResManager.loadKDString("开票申请单：%1$s,红冲原因为开票有误时，不能部分红冲", "BillPushServiceImpl_52", "imc-sim-webapi", new Object[0]), billVo.getBillNo()));
        }

        List<BillDetailVo> billDetailVos = billVo.getBillDetail();
        Set<Integer> originalSeqSet = new HashSet<>(billDetailVos.size());
        // Each detail needs an original blue line number of at least 1, and the numbers must be
        // distinct: 1, 2, 2 gives a set of 2 for 3 lines and fails.
        for (int i = 0; i < billDetailVos.size(); i++) {
            if (billDetailVos.get(i).getOriginalSeq() == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("开票申请单：%1$s,部分红冲时，请传输原蓝票序号", "BillPushServiceImpl_48", "imc-sim-webapi", new Object[0]), billVo.getBillNo()));
            }
            if (null == billDetailVos.get(i).getOriginalSeq() || billDetailVos.get(i).getOriginalSeq() < 1) {
                throw new KDBizException(String.format(ResManager.loadKDString("开票申请单：%1$s,原蓝票序号从1开始", "BillPushServiceImpl_49", "imc-sim-webapi", new Object[0]), billVo.getBillNo()));
            }
            originalSeqSet.add(billDetailVos.get(i).getOriginalSeq());
        }

        if (originalSeqSet.size() < billDetailVos.size()) {
            throw new KDBizException(String.format(ResManager.loadKDString("开票申请单：%1$s,原蓝票序号存在重复", "BillPushServiceImpl_50", "imc-sim-webapi", new Object[0]), billVo.getBillNo()));
        }
        DynamicObject redConfirmBill = null;

        // 查询是否已经有单据关联当前开票申请单
        DynamicObject[] relations = BusinessDataServiceHelper.load("sim_bill_inv_relation",
                String.join(",", "tbillid", "ttable", "tbillno"),
                new QFilter("sbillno", "=", billVo.getBillNo()).toArray());
        // Relation rows keyed by this bill number supply the target ids, which are then looked up
        // as confirm bill ids.
        List<Long> inoviceIdList = new ArrayList<>(billDetailVos.size());
        for (DynamicObject relation : relations) {
            inoviceIdList.add(relation.getLong("tbillid"));
        }

        DynamicObject[] redInfos;
        if (CollectionUtils.isNotEmpty(inoviceIdList)) {
            redInfos = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                    String.join(",","number","govuuid","salertaxno","source", "uploaddate",
                            "uploadstatus", "issuestatus", "invoiceno", "invoiceamount", "totalamount", "confirmstatus"),
                    new QFilter("id", "in", inoviceIdList).toArray());
        } else {
            redInfos = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", false),
                    new QFilter("billno", "=", billVo.getBillNo()).toArray());
        }

        // Only uploaded ("uploadstatus" "1") confirm bills count: issuestatus "0" throws with its
        // invoice number, an amount different from the bill total throws with its number and
        // total, a status in validConfirmStatus is skipped, and any other is chosen, later matches
        // replacing earlier ones.
        for (DynamicObject redInfo : redInfos) {
            if ("1".equals(redInfo.getString("uploadstatus"))) {
                if ("0".equals(redInfo.getString("issuestatus"))) {
                    //已开具发票，发票号码
                    throw new KDBizException(String.format(ResManager.loadKDString("开票申请单：%1$s,已开具发票，发票号码：%2$s", "BillPushServiceImpl_54", "imc-sim-webapi", new Object[0]), billVo.getBillNo(), redInfo.getString("invoiceno")));
                } else if (billVo.getTotalAmount().compareTo(redInfo.getBigDecimal("invoiceamount")) != 0) {
                    // 红字确认单，红字确认单编号，价税合计
                    throw new KDBizException(String.format(ResManager.loadKDString("开票申请单：%1$s,已存在红字确认单，红字确认单编号：%2$s，价税合计：%3$s", "BillPushServiceImpl_55", "imc-sim-webapi", new Object[0]), billVo.getBillNo(), redInfo.getString("number"), redInfo.getString("totalamount")));
                } else if (RedConfirmStatusEnum.validConfirmStatus.contains(redInfo.getString("confirmstatus"))) {
                    continue;
                }
                redConfirmBill = redInfo;
            }
        }
        return redConfirmBill;
    }

}
