// Checks of an invoice application bill pushed through the open API, run before it is converted and saved.
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.allelespecial.BillBuildInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateLeaseInfoVo;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.ResponseVo;

import org.apache.commons.lang3.StringUtils;

public class BillValidaterHelper {
    private static final String RES = "imc-sim-common";
    /** Largest gap allowed between a line's sent tax and the tax computed from its amount and rate. */
    private static final BigDecimal TAX_TOLERANCE = new BigDecimal("0.06");
    /** Largest gap allowed between quantity times price and the line amount. */
    private static final BigDecimal AMOUNT_TOLERANCE = new BigDecimal("0.01");
    private static final BigDecimal REDUCTION_RATE = new BigDecimal("0.015");

    private BillValidaterHelper() {
    }

    /** Fills a blank seller name, address and bank from the enterprise whose number is the seller tax number. */
    public static void setSaleInfoByTaxNo(List<BillVo> bills) {
        for (BillVo bill : bills) {
            if (StringUtils.isBlank(bill.getSellerTaxpayerId())) {
                continue;
            }
            DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "number,name,address,bankaccount",
                    new QFilter("number", "=", bill.getSellerTaxpayerId()).toArray());
            if (enterprise == null) {
                continue;
            }
            bill.setSellerName(StringUtils.defaultIfBlank(bill.getSellerName(), enterprise.getString("name")));
            bill.setSellerAddressAndTel(StringUtils.defaultIfBlank(bill.getSellerAddressAndTel(), enterprise.getString("address")));
            bill.setSellerBankAndAccount(StringUtils.defaultIfBlank(bill.getSellerBankAndAccount(), enterprise.getString("bankaccount")));
        }
    }

    /**
     * Bill number present and, when checkRepeat, not met before in this batch (billNos collects them); details present;
     * lengths of remark, drawer and line texts; a bill issued automatically needs its invoice type, buyer name and drawer.
     */
    public static ApiResult validBillCommon(BillVo bill, Set<String> billNos, ValidTypeEnum type, boolean checkRepeat, BillCheckProcessDto process) {
        String billNo = bill.getBillNo();
        if (StringUtils.isBlank(billNo)) {
            return ResponseVo.fail(ApiErrCodeEnum.FIND_ORDER_NO.getCode(), ApiErrCodeEnum.FIND_ORDER_NO.getMsg());
        }
        if (billNo.length() > 50) {
            return billError(billNo, ResManager.loadKDString("单据编号长度不能超过50", "BillValidaterHelper_0", RES));
        }
        if (checkRepeat && !billNos.add(billNo)) {
            return billError(billNo, ResManager.loadKDString("单据编号重复", "BillValidaterHelper_1", RES));
        }
        if (bill.getBillDetail() == null || bill.getBillDetail().isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_ITEM_DATA.getCode(), String.format("[%s]%s", billNo, ApiErrCodeEnum.BILL_PUSH_NO_ITEM_DATA.getMsg()));
        }
        if (GBKUtils.getGBKLength(bill.getRemark()) > 230) {
            return billError(billNo, ResManager.loadKDString("备注长度不能超过230字节", "BillValidaterHelper_2", RES));
        }
        if (GBKUtils.getGBKLength(bill.getDrawer()) > 16) {
            return billError(billNo, ResManager.loadKDString("开票人长度不能超过16字节", "BillValidaterHelper_3", RES));
        }
        if (process.isAutoIssue()) {
            if (StringUtils.isBlank(bill.getInvoiceType())) {
                return billError(billNo, ResManager.loadKDString("自动开票的单据发票类型不能为空", "BillValidaterHelper_4", RES));
            }
            if (StringUtils.isBlank(bill.getBuyerName())) {
                return billError(billNo, ResManager.loadKDString("自动开票的单据购方名称不能为空", "BillValidaterHelper_5", RES));
            }
            if (StringUtils.isBlank(bill.getDrawer())) {
                return billError(billNo, ResManager.loadKDString("自动开票的单据开票人不能为空", "BillValidaterHelper_6", RES));
            }
        }
        for (BillDetailVo detail : bill.getBillDetail()) {
            if (StringUtils.isBlank(detail.getGoodsName()) || GBKUtils.getGBKLength(detail.getGoodsName()) > 100) {
                return itemError(billNo, ResManager.loadKDString("商品名称不能为空且不能超过100字节", "BillValidaterHelper_7", RES));
            }
            if (GBKUtils.getGBKLength(detail.getSpecification()) > 40 || GBKUtils.getGBKLength(detail.getUnits()) > 20) {
                return itemError(billNo, ResManager.loadKDString("规格型号不能超过40字节，计量单位不能超过20字节", "BillValidaterHelper_8", RES));
            }
        }
        return ResponseVo.success(null);
    }

    /** A bill-level deduction on an all-electric invoice is not negative and is not combined with a special business type. */
    public static ApiResult validAllEDeduction(BillVo bill, ValidTypeEnum type) {
        if (!InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || MathUtils.isNullOrZero(bill.getDeduction())) {
            return ResponseVo.success(null);
        }
        if (MathUtils.bigDecimalIsNegativeValue(bill.getDeduction())) {
            return billError(bill.getBillNo(), ResManager.loadKDString("扣除额不能为负数", "BillValidaterHelper_9", RES));
        }
        if (StringUtils.isNotBlank(bill.getSpecialType()) && !"00".equals(bill.getSpecialType())) {
            return billError(bill.getBillNo(), ResManager.loadKDString("差额征税的单据不能为特定业务", "BillValidaterHelper_10", RES));
        }
        return ResponseVo.success(null);
    }

    /** A special business type (E and two digits) is only allowed on all-electric invoices. */
    public static void validSpecialType(BillVo bill) {
        String specialType = bill.getSpecialType();
        if (StringUtils.isBlank(specialType) || "00".equals(specialType)) {
            return;
        }
        if (!specialType.matches("E\\d{2}")) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]特定业务类型[%2$s]不正确", "BillValidaterHelper_11", RES), bill.getBillNo(), specialType));
        }
        if (!InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%s]只有数电票可以开具特定业务", "BillValidaterHelper_12", RES), bill.getBillNo()));
        }
    }

    /** A line at the reduced levy rate of 1.5% must carry the privilege flag 1. */
    public static void checkReductionTaxType(BillVo bill) {
        for (BillDetailVo detail : bill.getBillDetail()) {
            if (isNumber(detail.getTaxRate()) && new BigDecimal(detail.getTaxRate()).compareTo(REDUCTION_RATE) == 0
                    && !Integer.valueOf(1).equals(detail.getPrivilegeFlag())) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%s]减按1.5%%计征的明细必须标记优惠政策", "BillValidaterHelper_13", RES), bill.getBillNo()));
            }
        }
    }

    /** A buyer name; a buyer tax number that is well formed, and required on special invoices. */
    public static ApiResult validBillBuyer(BillVo bill, ValidTypeEnum type) {
        if (StringUtils.isBlank(bill.getBuyerName())) {
            return billError(bill.getBillNo(), ResManager.loadKDString("购方名称不能为空", "BillValidaterHelper_14", RES));
        }
        String taxNo = bill.getBuyerTaxpayerId();
        if (StringUtils.isBlank(taxNo)) {
            if (InvoiceUtils.isSpecialInvoice(bill.getInvoiceType()) || InvoiceUtils.isAllESpecialInvoice(bill.getInvoiceType())) {
                return billError(bill.getBillNo(), ResManager.loadKDString("专票的购方纳税人识别号不能为空", "BillValidaterHelper_15", RES));
            }
            return ResponseVo.success(null);
        }
        if (taxNo.length() > 20) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getCode(), String.format("[%s]%s", bill.getBillNo(), ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getMsg()));
        }
        if (!RegexUtil.isNsrsbh(taxNo)) {
            return billError(bill.getBillNo(), ResManager.loadKDString("购方纳税人识别号格式不正确", "BillValidaterHelper_16", RES));
        }
        return ResponseVo.success(null);
    }

    /** The seller is the enterprise found for the seller tax number: a blank seller name takes its name, another name fails. */
    public static ApiResult validBillSeller(BillVo bill, DynamicObject enterprise, DynamicObject sellerInvoiceSetting, ValidTypeEnum type) {
        String name = enterprise.getString("name");
        if (StringUtils.isBlank(bill.getSellerName())) {
            bill.setSellerName(name);
        } else if (!bill.getSellerName().equals(name)) {
            return billError(bill.getBillNo(), String.format(ResManager.loadKDString("销方名称[%1$s]与平台维护的[%2$s]不一致", "BillValidaterHelper_17", RES), bill.getSellerName(), name));
        }
        return ResponseVo.success(null);
    }

    /**
     * Checks each line and computes it: with includeTaxFlag 1 the sent amount (or inclusive amount) includes tax,
     * else it is net; the tax is (base - deduction) times the rate, a sent (non-zero) tax may differ by 0.06 at most, and
     * quantity times price must meet the amount. A discount line (line property 1) is negative and follows a
     * discounted line (2). The bill totals are the sums of the lines.
     */
    public static ApiResult validBillDetailEntrance(BillVo bill, ValidTypeEnum type) {
        String billNo = bill.getBillNo();
        boolean includeTax = Integer.valueOf(1).equals(bill.getIncludeTaxFlag());
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        BigDecimal totalInclude = BigDecimal.ZERO;
        List<BillDetailVo> details = bill.getBillDetail();
        for (int i = 0; i < details.size(); i++) {
            BillDetailVo detail = details.get(i);
            if (detail.getLineProperty() == null) {
                detail.setLineProperty(0);
            }
            if (!isNumber(detail.getTaxRate()) || new BigDecimal(detail.getTaxRate()).signum() < 0 || new BigDecimal(detail.getTaxRate()).compareTo(BigDecimal.ONE) >= 0) {
                return itemError(billNo, String.format(ResManager.loadKDString("第%d行税率不正确", "BillValidaterHelper_18", RES), i + 1));
            }
            BigDecimal rate = new BigDecimal(detail.getTaxRate());
            BigDecimal sent = includeTax && !MathUtils.isNullOrZero(detail.getIncludeTaxAmount()) ? detail.getIncludeTaxAmount() : detail.getAmount();
            if (sent == null) {
                return itemError(billNo, String.format(ResManager.loadKDString("第%d行金额不能为空", "BillValidaterHelper_19", RES), i + 1));
            }
            sent = sent.setScale(2, RoundingMode.HALF_UP);
            BigDecimal deduction = detail.getDeduction() == null ? BigDecimal.ZERO : detail.getDeduction();
            BigDecimal tax = includeTax
                    ? sent.subtract(deduction).multiply(rate).divide(BigDecimal.ONE.add(rate), 2, RoundingMode.HALF_UP)
                    : sent.subtract(deduction).multiply(rate).setScale(2, RoundingMode.HALF_UP);
            if (!MathUtils.isNullOrZero(detail.getTaxAmount())) {
                if (detail.getTaxAmount().subtract(tax).abs().compareTo(TAX_TOLERANCE) > 0) {
                    return itemError(billNo, String.format(ResManager.loadKDString("第%d行税额误差超过0.06", "BillValidaterHelper_20", RES), i + 1));
                }
                tax = detail.getTaxAmount().setScale(2, RoundingMode.HALF_UP);
            }
            BigDecimal amount = includeTax ? sent.subtract(tax) : sent;
            BigDecimal include = includeTax ? sent : sent.add(tax);
            if (isNumber(detail.getQuantity()) && isNumber(detail.getPrice())
                    && new BigDecimal(detail.getQuantity()).multiply(new BigDecimal(detail.getPrice())).subtract(includeTax ? include : amount).abs().compareTo(AMOUNT_TOLERANCE) > 0) {
                return itemError(billNo, String.format(ResManager.loadKDString("第%d行数量乘以单价不等于金额", "BillValidaterHelper_21", RES), i + 1));
            }
            if (detail.getLineProperty() == 1 && (amount.signum() >= 0 || i == 0 || details.get(i - 1).getLineProperty() != 2)) {
                return itemError(billNo, String.format(ResManager.loadKDString("第%d行折扣行金额须为负数并紧跟被折扣行", "BillValidaterHelper_22", RES), i + 1));
            }
            detail.setAmount(amount);
            detail.setTaxAmount(tax);
            detail.setIncludeTaxAmount(include);
            detail.setOriginalIncludeTaxAmount(include);
            detail.setRemainAmount(includeTax ? include : amount);
            detail.setDetailRowNo(i + 1);
            totalAmount = totalAmount.add(amount);
            totalTax = totalTax.add(tax);
            totalInclude = totalInclude.add(include);
        }
        bill.setTotalAmount(totalAmount);
        bill.setTotalTaxAmount(totalTax);
        bill.setIncludeTaxAmount(totalInclude);
        bill.setOriginalIncludeTaxAmount(totalInclude);
        return ResponseVo.success(null);
    }

    /** Building service (E03) needs the building's address and name; real-estate lease (E06) its address and a lease period in order. */
    public static ApiResult validAllESpecial(BillVo bill) {
        if ("E03".equals(bill.getSpecialType())) {
            BillBuildInfoVo build = bill.getBuildInfo();
            if (build == null || StringUtils.isAnyBlank(build.getDetailAddress(), build.getBuildingName())) {
                return billError(bill.getBillNo(), ResManager.loadKDString("建筑服务的建筑地址和项目名称不能为空", "BillValidaterHelper_23", RES));
            }
        } else if ("E06".equals(bill.getSpecialType())) {
            BillEstateLeaseInfoVo lease = bill.getEstateLeaseInfo();
            if (lease == null || StringUtils.isAnyBlank(lease.getDetailAddress(), lease.getStartLeaseDate(), lease.getEndLeaseDate())) {
                return billError(bill.getBillNo(), ResManager.loadKDString("不动产租赁的地址和租赁期不能为空", "BillValidaterHelper_24", RES));
            }
            if (lease.getStartLeaseDate().compareTo(lease.getEndLeaseDate()) > 0) {
                return billError(bill.getBillNo(), ResManager.loadKDString("租赁期起不能晚于租赁期止", "BillValidaterHelper_25", RES));
            }
        }
        return ResponseVo.success(null);
    }

    /**
     * Vessel-ship rows ("vehichevesselships" of each bill in the raw request; the bills are the data itself, or its
     * "data" for BILL.PREVIEW) must not start after they end (yyyy-MM-dd).
     */
    public static void dealCheckVessalShipPeriodMethod(String interfaceCode, String data) {
        JSONArray bills = "BILL.PREVIEW".equals(interfaceCode) ? JSON.parseObject(data).getJSONArray("data") : JSON.parseArray(data);
        for (int i = 0; bills != null && i < bills.size(); i++) {
            JSONArray rows = bills.getJSONObject(i).getJSONArray("vehichevesselships");
            for (int j = 0; rows != null && j < rows.size(); j++) {
                JSONObject row = rows.getJSONObject(j);
                String start = row.getString("startdate");
                String end = row.getString("enddate");
                if (StringUtils.isNoneBlank(start, end) && start.compareTo(end) > 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%s]车船税所属期起不能晚于所属期止", "BillValidaterHelper_26", RES),
                            bills.getJSONObject(i).getString("billNo")));
                }
            }
        }
    }

    /** A vessel-ship row without a period starts on the bill date; a row without an end ends where it starts. */
    public static void dealSetPeriodDateMethod(DynamicObject bill) {
        for (DynamicObject row : bill.getDynamicObjectCollection("vehichevesselships")) {
            if (row.getDate("startdate") == null) {
                row.set("startdate", bill.getDate("billdate"));
            }
            if (row.getDate("enddate") == null) {
                row.set("enddate", row.getDate("startdate"));
            }
        }
    }

    private static boolean isNumber(String value) {
        return StringUtils.isNotBlank(value) && value.trim().matches("-?\\d+(\\.\\d+)?");
    }

    private static ApiResult billError(String billNo, String message) {
        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format("单据编号[%s]%s", billNo, message));
    }

    private static ApiResult itemError(String billNo, String message) {
        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format("单据编号[%s]%s", billNo, message));
    }
}
