/*
 * Handles an open-API request to withdraw invoicing application bills (sim_original_bill): it
 * parses the payload, resolves the organization, validates the tax number and the serial-number
 * list, then checks each bill and deletes the bills that pass. filterOkBillNo builds one
 * ExceptionBillNo per requested number, with mark 1 for a bill that can be withdrawn and mark 0
 * plus an error otherwise. checkRelationInvoices adds the red-confirm bills, red infos and pending
 * invoice ids that the deletion helpers later use. Deletion runs only when every requested bill
 * passed, with one new transaction per bill, and the response is all entries as JSON.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.table.OriginalBillConstant;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.helper.ThirdOrgHelper;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.helper.OriginalBillHelper;
import kd.imc.sim.common.vo.openapi.BillWithdrawRequestVo;
import kd.imc.sim.common.vo.openapi.ExceptionBillNo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.formplugin.invoicebatch.control.WaitInvoiceControl;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class BillWithdrawImpl implements OpenApiService {

    private static final Log LOGGER = LogFactory.getLog(BillWithdrawImpl.class);
    /**
     * Source types that filterOkBillNo checks against sim_bill_relation; deleteReverseBill's own
     * comment treats C as a void bill and B as a red-flush bill.
     */
    public static final ImmutableSet<String> reverseBill = ImmutableSet.of("C", "B");
    /**
     * 1 表示正常
     */
    private static final Integer OK_MARK = 1;

    /**
     * Steps run in a fixed order: parse, resolve org, validate, check every bill, then delete.
     * Validation errors are reported before org errors, and any bad bill stops the request before
     * anything is deleted.
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {

        if (null == requestVo) {
            return ApiResult.fail(ApiErrCodeEnum.BILL_WITHDRAW_ILLEGAL_PARAM.getMsg(), ApiErrCodeEnum.BILL_WITHDRAW_ILLEGAL_PARAM.getCode());
        }

        BillWithdrawRequestVo withdrawRequestVo = JSON.parseObject(requestVo.getData(), BillWithdrawRequestVo.class);
        if (null == withdrawRequestVo) {
            return ApiResult.fail(ApiErrCodeEnum.BILL_WITHDRAW_ILLEGAL_PARAM.getMsg(), ApiErrCodeEnum.BILL_WITHDRAW_ILLEGAL_PARAM.getCode());
        }

        // getOrgId runs before check because it may fill sellerTaxpayerId from the organization,
        // which check then validates. Its error result is returned only after check passes, so a
        // bad tax number or serial list takes priority over an org lookup failure.
        Object orgId = getOrgId(requestVo, withdrawRequestVo);
        // check参数
        Map<String, String> rMap = check(withdrawRequestVo);
        // check returns the OK code unless one of its rules failed; its code and msg are passed
        // through unchanged.
        if (!ApiErrCodeEnum.OK.getCode().equals(rMap.get("code"))) {
            return ApiResult.fail(rMap.get("msg"), rMap.get("code"));
        }
        // 获取组织失败时直接返回错误信息
        if (orgId instanceof ApiResult) {
            return (ApiResult) orgId;
        }
        // 检查单据号是否存在，是否已经生成开票条件
        List<ExceptionBillNo> exceptionBillNoList = filterOkBillNo(withdrawRequestVo.getSerialNos(), orgId);
        // The request is all-or-nothing at this stage: the first entry whose mark is not 1 fails
        // the whole call with its bill number, its message and its error code, and no bill is
        // deleted.
        for (ExceptionBillNo exceptionBillNo : exceptionBillNoList) {
            if (exceptionBillNo.getMark() != 1) {
                return ApiResult.fail(String.format(ResManager.loadKDString("单据编号%1$s%2$s", "BillWithdrawImpl_1", "imc-sim-webapi", new Object[0]), exceptionBillNo.getBillNo(), exceptionBillNo.getMessage()), exceptionBillNo.getErrorCode());
            }
        }
        // Keeps the same entry objects, so the withdraw-OK message set on each entry below shows
        // up in the returned JSON.
        List<ExceptionBillNo> allBIllNos = exceptionBillNoList;
        // 过滤正常的单据
        exceptionBillNoList = exceptionBillNoList.stream().filter(f -> OK_MARK.equals(f.getMark())).collect(Collectors.toList());

        // 数据库操作
        for (ExceptionBillNo checkOverBill : exceptionBillNoList) {
            // 一个error的不至于之后的全部都失败
            TXHandle tx = TX.requiresNew();
            // Order matters: relation rows and pending invoices go first, then deleteReverseBill,
            // which reloads the application bill by id and so needs its row to exist, and finally
            // the application bill itself.
            try {

                // 删除关联关系表和待开发票表
                // 删除关联关系表和待开发票表不需要一定能删除，因为红冲的时候 可能不存在关联关系
                deleteWaitAndRelation(checkOverBill);

                // 作废和红冲单子全部删除
                deleteReverseBill(checkOverBill);

                // 直接删除申请单
                DeleteServiceHelper.delete("sim_original_bill",
                        new QFilter("id", "=", checkOverBill.getBillId()).toArray());

                // 更改 返回信息
                checkOverBill.setMessage(ApiErrCodeEnum.BILL_WITHDRAW_OK.getMsg());
                // An entry whose transaction failed keeps mark 1 but does not get this message and
                // code, so callers can tell it apart in the response.
                checkOverBill.setErrorCode(ApiErrCodeEnum.BILL_WITHDRAW_OK.getCode());

            } catch (Exception e) {
                // Only this bill's deletes are rolled back; the loop goes on with the next bill.
                LOGGER.error(String.format("回退开票申请单报错，开票申请单单据编号[%s]", checkOverBill.getBillNo()), e);
                tx.markRollback();
            } finally {
                tx.close();
            }

        }
        // Success is returned even if some per-bill transactions rolled back; the result for each
        // bill is in the serialized entries.
        return ApiResult.success(JSON.toJSONString(allBIllNos));
    }


    /**
     * 删除关联关系表和待开发票表
     *
     * @param checkOverBill 申请数据
     */
    private void deleteWaitAndRelation(ExceptionBillNo checkOverBill) {
        // 删除关联关系
        DeleteServiceHelper.delete("sim_bill_inv_relation", new QFilter("sbillid", "=", checkOverBill.getBillId()).toArray());
        // 删除红字确认单
        Set<DynamicObject> redConfirms = checkOverBill.getRedConfirms();
        // Red-confirm bills gathered by checkRelationInvoices are deleted by primary key in one
        // call.
        if (CollectionUtils.isNotEmpty(redConfirms)) {
            List<Object> redConfirIds = new ArrayList<>(redConfirms.size());
            for (DynamicObject redConfirm : redConfirms) {
                redConfirIds.add(redConfirm.getPkValue());
            }
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_red_confirm_bill"), redConfirIds.toArray());
        }
        // The set is emptied after its bills are deleted.
        if (redConfirms != null) {
            redConfirms.clear();
        }
        // 更改红字信息表
        Set<DynamicObject> redInfos = checkOverBill.getRedInfos();
        // Red infos are not deleted; their infosource is set to "1" and they are saved back.
        if (CollectionUtils.isNotEmpty(redInfos)) {
            for (DynamicObject redInfo : redInfos) {
                redInfo.set("infosource", "1");
            }
            SaveServiceHelper.update(redInfos.toArray(new DynamicObject[0]));
        }
        // 删除待开票数据
        List<Long> backInvoiceIds = checkOverBill.getFailInvoiceIds();
        // failInvoiceIds is set only when every related pending invoice is unissued, or failed and
        // not found as issued. It stays empty for bills with confirmstate "0" or with no
        // relations, so no sim_vatinvoice row is deleted for them.
        if (CollectionUtils.isEmpty(backInvoiceIds)) {
            return;
        }
        LOGGER.info(String.format("回退的待开发票编号为：%s", SerializationUtils.toJsonString(backInvoiceIds)));
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_vatinvoice"), backInvoiceIds.toArray());
    }

    /**
     * 删除作废和红冲单及其关联关系
     *
     * @param checkOverBill 这个作废和红冲数据
     */
    private void deleteReverseBill(ExceptionBillNo checkOverBill) {

        // Only bills whose source type passes isSpecialSourcType are handled here; all others
        // return without touching anything.
        String billSourceType = checkOverBill.getBillSourceType();
        if (!OriginalBillConstant.isSpecialSourcType(billSourceType)) {
            return;
        }
        // 获取 这个申请单

        DynamicObject originalBill = BusinessDataServiceHelper.loadSingle(checkOverBill.getBillId(), "sim_original_bill");
        // C 为作废单，B 为红冲单
        if ("C".equals(billSourceType) || "B".equals(billSourceType)) {
            // Both helpers are called every time, with one list left empty. For "C" the bill's
            // invoice code and number go to invalidBillDelete, and for "B" the bill itself goes to
            // redBillDelete.
            List<Pair<String, String>> invalidInvoiceCodeNo = new ArrayList<>(4);
            List<DynamicObject> redBills = new ArrayList<>(4);
            if ("C".equals(billSourceType)) {
                invalidInvoiceCodeNo.add(Pair.of(originalBill.getString("invoicecode"), originalBill.getString("invoiceno")));
            } else {
                redBills.add(originalBill);
            }
            // 作废单处理
            OriginalBillHelper.invalidBillDelete(invalidInvoiceCodeNo);
            // 红冲单删除
            OriginalBillHelper.redBillDelete(redBills, invalidInvoiceCodeNo);
        }
        // 删除关联关系，只需要管理作废和红冲
        DeleteServiceHelper.delete("sim_bill_relation", new QFilter("tbillid",
                "in", Stream.of(originalBill).map(DataEntityBase::getPkValue).toArray()).toArray());

    }


    /**
     * 根据组织编号或销方税号获取组织id
     *
     * @param requestVo           请求参数
     * @param withdrawRequestVo   请求参数内容
     * @return 组织id，失败时为错误结果
     */
    private Object getOrgId(RequestVo requestVo, BillWithdrawRequestVo withdrawRequestVo) {
        // Two ways to resolve the org: by orgCode when it is given, otherwise by sellerTaxpayerId
        // through the enterprise record and its main organization.
        if (StringUtils.isNotBlank(withdrawRequestVo.getOrgCode())) {
            // For this business system code, orgCode holds a third-party org number and is first
            // mapped to the internal org number.
            if ("KINGDEECLOUD".equals(requestVo.getBusinessSystemCode())) {
                withdrawRequestVo.setOrgCode(ThirdOrgHelper.getOrgNumberByThirdOrgNumber(withdrawRequestVo.getOrgCode()));
            }
            DynamicObject orgDynamicObject = TaxUtils.getOrgDynamicObjectByOrgNumber(withdrawRequestVo.getOrgCode());
            SaleInfo saleInfoByOrg = TaxUtils.getSaleInfoByOrgDynamicObject(orgDynamicObject);
            // A blank seller tax number is filled from the org, so a request with only orgCode
            // still passes check. A given tax number must equal the org's tax number exactly, or
            // the call fails.
            if (StringUtils.isBlank(withdrawRequestVo.getSellerTaxpayerId())) {
                withdrawRequestVo.setSellerTaxpayerId(saleInfoByOrg.getSaleTaxNo());
            } else if (!saleInfoByOrg.getSaleTaxNo().equals(withdrawRequestVo.getSellerTaxpayerId())) {
                return ApiResult.fail(ResManager.loadKDString("组织编号与传入的销方税号不匹配", "BillWithdrawImpl_0", "imc-sim-webapi", new Object[0]));
            }
            // Returns the org primary key on success; the caller tells it apart from an ApiResult
            // with instanceof.
            return orgDynamicObject.getPkValue();
        } else {
            // 根据纳税人标识获取企业信息
            DynamicObject epInfoObj = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "",
                    new QFilter("number", "=", withdrawRequestVo.getSellerTaxpayerId()).toArray());
            // No enterprise registered for this tax number gives the BILL_WITHDRAW_NON_EPINFO
            // error.
            if (null == epInfoObj) {
                return ApiResult.fail(ApiErrCodeEnum.BILL_WITHDRAW_NON_EPINFO.getMsg(), ApiErrCodeEnum.BILL_WITHDRAW_NON_EPINFO.getCode());
            }
            // 获取企业主组织
            QFilter qFilter = new QFilter("epinfo", "=", epInfoObj.getPkValue());
            qFilter.and("enterprisemainorg", "=", "1");
            // Picks the enterprise's organization whose enterprisemainorg flag is "1".
            DynamicObject org1 = BusinessDataServiceHelper.loadSingle("bdm_org", "", qFilter.toArray());
            if (null == org1) {
                return ApiResult.fail(ResManager.loadKDString("销方纳税人识别号对应的企业未设置主组织", "BillWithdrawImpl_2", "imc-sim-webapi", new Object[0]));
            }
            return org1.getPkValue();
        }
    }

    /**
     * 参数检查
     *
     * @param rVo 需要检查的参数
     * @return 检查结果 code 和 msg
     */
    private Map<String, String> check(BillWithdrawRequestVo rVo) {

        // Starts as OK; each rule below overwrites code and msg, and the first failing rule
        // returns at once.
        Map<String, String> rMap = new HashMap<>(2);
        rMap.put("code", ApiErrCodeEnum.OK.getCode());
        rMap.put("msg", ApiErrCodeEnum.OK.getMsg());
        // 检查税号
        String sellerTaxpayerId = StringUtils.isBlank(rVo.getSellerTaxpayerId()) ? "" : rVo.getSellerTaxpayerId();
        if (!RegexUtil.isNsrsbh(sellerTaxpayerId)) {
            rMap.put("code", ApiErrCodeEnum.BILL_WITHDRAW_ILLEGAL_TAX_NO.getCode());
            rMap.put("msg", ApiErrCodeEnum.BILL_WITHDRAW_ILLEGAL_TAX_NO.getMsg());
            return rMap;
        }
        // A missing or empty serial list is rejected before the size limit is checked.
        if (null == rVo.getSerialNos() || rVo.getSerialNos().isEmpty()) {
            rMap.put("code", ApiErrCodeEnum.BILL_WITHDRAW_NON_BILL_NO.getCode());
            rMap.put("msg", ApiErrCodeEnum.BILL_WITHDRAW_NON_BILL_NO.getMsg());
            return rMap;
        }

        // At most 50 bill numbers per call: 50 passes, 51 fails. This is the last rule, so it
        // falls through to the return.
        if (rVo.getSerialNos().size() > 50) {
            rMap.put("code", ApiErrCodeEnum.BILL_WITHDRAW_LIMIT.getCode());
            rMap.put("msg", ApiErrCodeEnum.BILL_WITHDRAW_LIMIT.getMsg());
        }
        return rMap;
    }

    /**
     * 根据单据编号过滤出可以回退的正常单据
     *
     * @param billNoList 单据集合
     * @param orgId      组织id
     * @return 正常单据及错误原因
     */
    private List<ExceptionBillNo> filterOkBillNo(List<String> billNoList, Object orgId) {
        // One entry per requested number, in request order; a number given twice is checked twice
        // and gives two entries.
        List<ExceptionBillNo> filterBillList = new ArrayList<>(billNoList.size());
        for (String billNo : billNoList) {
            // A bill is matched by bill number only within the resolved org, so a number from
            // another org is reported as not found.
            QFilter billFilter = new QFilter("billno", "=", billNo)
                    .and("orgid", "=", orgId);
            // All properties are loaded because the checks below and checkRelationInvoices read
            // several of them.
            DynamicObject billObj = BusinessDataServiceHelper.loadSingle("sim_original_bill",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", false), billFilter.toArray());
            ExceptionBillNo bill = new ExceptionBillNo();
            bill.setBillNo(billNo);
            // 单据是否存在
            if (null == billObj) {
                bill.setMessage(ApiErrCodeEnum.BILL_WITHDRAW_NON_BILL.getMsg());
                bill.setErrorCode(ApiErrCodeEnum.BILL_WITHDRAW_NON_BILL.getCode());
                bill.setMark(0);
                filterBillList.add(bill);
                continue;
            } else {
                // The id is stored before the later checks, so even rejected entries that were
                // found carry it.
                bill.setBillId(billObj.getLong("id"));
            }
            // 记录单据来源类型
            bill.setBillSourceType(billObj.getString("billsourcetype"));

            // 正常生成的单子才可以操作
            String billSource = billObj.getString("billsource");
            // Only bills whose billsource is "2" or "5" can be withdrawn; any other value is
            // rejected.
            if (!"2".equals(billSource) && !"5".equals(billSource)) {
                bill.setMessage(ApiErrCodeEnum.BILL_WITHDRAW_SYSTEMSOURCE_NULL.getMsg());
                bill.setErrorCode(ApiErrCodeEnum.BILL_WITHDRAW_SYSTEMSOURCE_NULL.getCode());
                bill.setMark(0);
                filterBillList.add(bill);
                continue;
            } else if (reverseBill.contains(billObj.getString("billsourcetype"))) {
                // 存在被红冲的单子不可以回退
                DynamicObject[] billRelations = BusinessDataServiceHelper.load("sim_bill_relation",
                        String.join(",", "sbillid", "tbillid"),
                        new QFilter("sbillid", "in", billObj.getPkValue()).toArray());
                // For source types C and B, any sim_bill_relation row with this bill as source
                // blocks withdrawal.
                if (billRelations.length > 0) {
                    bill.setMessage(ApiErrCodeEnum.BILL_WITHDRAW_EXIST_REPLAY_NULL.getMsg());
                    bill.setErrorCode(ApiErrCodeEnum.BILL_WITHDRAW_EXIST_REPLAY_NULL.getCode());
                    bill.setMark(0);
                    filterBillList.add(bill);
                    continue;
                }
            }
            // 检查单据是否正在开票或处理中
            String issueCacheKey = CacheHelper
                    .get(DynamicObjectUtil.getDynamicObjectLongValue(billObj.get("orgid")) + "!!!" + billObj.getString("billno"));
            // A bill counts as in progress when either cache key has a non-blank value. The keys
            // are "<orgId>!!!<billno>" and "<pk>workbench"; for org 100 and bill A1 the first key
            // is "100!!!A1".
            String processCacheKey = CacheHelper.get(billObj.getPkValue() + "workbench");
            // 已经存在
            if (StringUtils.isNotBlank(issueCacheKey) || StringUtils.isNotBlank(processCacheKey)) {
                bill.setMessage(ApiErrCodeEnum.BILL_WITHDRAW_PROCESS_NULL.getMsg());
                bill.setErrorCode(ApiErrCodeEnum.BILL_WITHDRAW_PROCESS_NULL.getCode());
                bill.setMark(0);
                filterBillList.add(bill);
                continue;
            }

            // 如果未开票 那么不管什么状态都可以回退
            if (!"0".equals(billObj.getString("confirmstate"))) {
                // Only bills whose confirmstate is not "0" have their related invoices checked;
                // bills with "0" go straight to mark 1.
                checkRelationInvoices(bill, billObj);
                String errCode = bill.getErrorCode();
                if (!StringUtils.equals(errCode, ErrorType.SUCCESS.getCode())) {
                    // 失败
                    StringBuilder tipMsg = new StringBuilder();
                    // The failure messages are joined with ';' after each one, so ["a", "b"]
                    // becomes "a;b;".
                    for (String failMsg : bill.getFailMessageList()) {
                        tipMsg.append(failMsg).append(';');
                    }
                    bill.setMessage(tipMsg.toString());
                    bill.setErrorCode(ApiErrCodeEnum.BILL_WITHDRAW_IRREVOCABLE.getCode());
                    bill.setMark(0);
                    filterBillList.add(bill);
                    continue;
                }
            }
            // 运行到这里可以回退
            bill.setMark(1);
            // Reached only after every check above passed; this is the only place an entry gets
            // mark 1.
            filterBillList.add(bill);
        }
        return filterBillList;
    }

    /**
     * 关联需要回退处理的待开发票
     *
     * @param exceptionResult 产生异常信息的单据
     * @param originalBill    原单数据
     */
    private void checkRelationInvoices(ExceptionBillNo exceptionResult, DynamicObject originalBill) {

        LOGGER.info(String.format("checkRelationInvoices：%s", originalBill.getString("billno")));

        // Finds every target linked to this bill in sim_bill_inv_relation, whether red-confirm
        // bill, red info or pending invoice.
        DynamicObject[] billRelations = BusinessDataServiceHelper.load("sim_bill_inv_relation",
                String.join(",", "tbillid", "ttable", "tbillno"),
                new QFilter("sbillid", "=", originalBill.getPkValue()).toArray());
        // With no relations the check succeeds without failInvoiceIds, so withdrawal deletes no
        // pending invoices.
        if (billRelations == null || billRelations.length == 0) {
            // 不存在关联
            exceptionResult.setErrorCode(ErrorType.SUCCESS.getCode());
            return;
        }
        // 获取所有需要检查的待开发票
        Set<Object> invoieIdSet = new HashSet<>(billRelations.length);
        // Maps a target id to its pending invoice id once it is resolved. A repeated tbillid is
        // skipped only after an earlier row has resolved it.
        Map<Object, Object> red2InvoiceIdMap = new HashMap<>(billRelations.length);
        List<String> tipMessageList = new ArrayList<>(billRelations.length);
        for (DynamicObject billRelation : billRelations) {
            Object tBillId = billRelation.get("tbillid");
            // 相同的关联关系不处理
            if (red2InvoiceIdMap.containsKey(tBillId)) {
                continue;
            }
            String tTable = billRelation.getString("ttable");
            // A red-confirm bill can be withdrawn when uploadstatus is "0" or "2", or its
            // confirmstatus is in validConfirmStatus. Its pending invoice comes from
            // RedConfirmBillHelper, and a red-confirm bill with no such invoice is skipped without
            // error.
            if ("sim_red_confirm_bill".equals(tTable)) {
                DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                        String.join(",", "uploadstatus", "confirmstatus",
                                "number", "govuuid",
                                "salertaxno", "source", "uploaddate"),
                        new QFilter("id", "=", tBillId).toArray());
                if (redConfirms.length == 0) {
                    continue;
                }
                for (DynamicObject redConfirm : redConfirms) {
                    Boolean isBack = "0".equals(redConfirm.getString("uploadstatus")) ||
                            "2".equals(redConfirm.getString("uploadstatus")) ||
                            RedConfirmStatusEnum.validConfirmStatus.contains(redConfirm.getString("confirmstatus"));
                    if (isBack) {
                        DynamicObject waitInvoice = RedConfirmBillHelper.getInvoiceFromRedConfirm(redConfirm);
                        if (waitInvoice != null) {
                            if (exceptionResult.getRedConfirms() == null) {
                                exceptionResult.setRedConfirms(new HashSet<>(redConfirms.length));
                            }
                            exceptionResult.getRedConfirms().add(redConfirm);
                            // 代表找到
                            red2InvoiceIdMap.put(tBillId, waitInvoice.getPkValue());
                            invoieIdSet.add(waitInvoice.getPkValue());
                        }
                    } else {
                        // One red-confirm bill that cannot be withdrawn ends the whole check with
                        // FAIL and only this message; targets after it are not examined.
                        tipMessageList.add(String.format("红字确认单不满足回退条件,确认状态为%s", RedConfirmStatusEnum.getBillCodeByDesc(redConfirm.getString("confirmstatus"))));
                        exceptionResult.setErrorCode(ErrorType.FAIL.getCode());
                        exceptionResult.setFailMessageList(tipMessageList);
                        return;
                    }
                }
            } else if ("sim_red_info".equals(tTable)) {
                // A red info's pending invoice is found by the info's org and infocode, leaving
                // out invoices whose invoicestatus is "6".
                DynamicObject[] redInfos = BusinessDataServiceHelper.load("sim_red_info",
                        String.join(",", "infocode", "org", "infosource"),
                        new QFilter("id", "=", tBillId).toArray());
                if (redInfos.length == 0) {
                    continue;
                }
                for (DynamicObject redInfo : redInfos) {
                    QFilter qFilter = new QFilter("orgid", "=", DynamicObjectUtil.getDynamicObjectLongValue(redInfo.get("org")))
                            .and("infocode", "=", redInfo.getString("infocode")).and("invoicestatus", "!=", "6");
                    DynamicObject waitInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "", qFilter.toArray());
                    if (waitInvoice != null) {
                        if (exceptionResult.getRedInfos() == null) {
                            exceptionResult.setRedInfos(new HashSet<>(redInfos.length));
                        }
                        exceptionResult.getRedInfos().add(redInfo);
                        red2InvoiceIdMap.put(tBillId, waitInvoice.getPkValue());
                        invoieIdSet.add(waitInvoice.getPkValue());
                    }
                }
            } else {
                // Any other target table is taken as sim_vatinvoice, so tbillid is used directly
                // as the invoice id.
                invoieIdSet.add(tBillId);
            }
        }
        // 检查可不可以回退
        QFilter invoiceFilter = new QFilter("orgid", "=", originalBill.getDynamicObject("orgid").getPkValue());
        // Only invoices of the application bill's own org are checked, even if a relation points
        // elsewhere.
        invoiceFilter.and("id", "in", invoieIdSet);
        // 查询待开发票所有
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                String.join(",", "id", "issuestatus", "orderno", "invoiceamount", "invoicetype",
                        "jqbh", "salertaxno", "invoiceno", "thirdserialno", "issuesource"), invoiceFilter.toArray());
        // If none of the gathered ids match an invoice in this org, the check succeeds without
        // ids.
        if (invoices == null || invoices.length == 0) {
            exceptionResult.setErrorCode(ErrorType.SUCCESS.getCode());
            return;
        }
        // 循环查验
        int noneCount = 0;
        List<DynamicObject> FailInvoices = new ArrayList<>(invoices.length);
        // Every invoice is checked rather than stopping at the first problem: each status other
        // than none or failed adds a message, none is counted, and failed invoices are kept for
        // the issued-invoice query.
        for (DynamicObject invoice : invoices) {
            String issueStatus = invoice.getString("issuestatus");
            if (!IssueStatusEnum.none.getCode().equals(issueStatus) && !IssueStatusEnum.failed.getCode().equals(issueStatus)) {
                tipMessageList.add(String.format("流水号为%s发票开票状态不支持回撤，仅支持【未开票、开票失败】回撤", invoice.getString("orderno")));
            }
            if (IssueStatusEnum.none.getCode().equals(issueStatus)) {
                noneCount++;
            } else if (IssueStatusEnum.failed.getCode().equals(issueStatus)) {
                FailInvoices.add(invoice);
            }
        }
        // Any invoice in another status blocks withdrawal, and all such messages are returned
        // together.
        if (!CollectionUtils.isEmpty(tipMessageList)) {
            exceptionResult.setErrorCode(ErrorType.FAIL.getCode());
            exceptionResult.setFailMessageList(tipMessageList);
            return;
        }
        // 全是待开的
        if (noneCount == invoices.length) {
            // When every invoice is unissued no outside query is needed; for example 3 invoices
            // with noneCount 3 all go into failInvoiceIds.
            exceptionResult.setErrorCode(ErrorType.SUCCESS.getCode());
            exceptionResult.setFailInvoiceIds(Arrays.stream(invoices).map(invoice -> invoice.getLong("id"))
                    .collect(Collectors.toList()));
            return;
        }
        // 查询开票失败的发票是否已经开具
        try {
            // Failed invoices are checked again through WaitInvoiceControl; each one reported as
            // issued adds a message with its serial number, invoice code and invoice number.
            WaitInvoiceControl billControl = new WaitInvoiceControl();
            List<JSONObject> issuedInvoiceList = billControl.getIssuedInvoiceList(FailInvoices.toArray(new DynamicObject[0]));
            // 可以回退
            if (CollectionUtils.isEmpty(issuedInvoiceList)) {
                LOGGER.info("待开都没有开具成功");
            } else {
                for (JSONObject invoiceJson : issuedInvoiceList) {
                    tipMessageList.add(String.format("发票流水号%s存在已开发票，发票代码%s，发票号码%s；", invoiceJson.getString("fplsh"),
                            invoiceJson.getString("fpdm"), invoiceJson.getString("fphm")));
                }
            }
        } catch (KDBizException e) {
            // A KDBizException does not escape; its message becomes a failure message, so the bill
            // cannot be withdrawn.
            LOGGER.error("getIssuedInvoiceList异常", e);
            tipMessageList.add(e.getMessage());
        }

        // 没有已开具的发票，可以回退
        if (CollectionUtils.isEmpty(tipMessageList)) {
            // The ids include both unissued and failed invoices, and all of them are deleted
            // during withdrawal.
            exceptionResult.setFailInvoiceIds(Arrays.stream(invoices).map(invoice -> invoice.getLong("id"))
                    .collect(Collectors.toList()));
            exceptionResult.setErrorCode(ErrorType.SUCCESS.getCode());
            return;
        }
        // Reached only when an issued invoice was found or the query threw, so the collected
        // messages become the bill's error text.
        exceptionResult.setErrorCode(ErrorType.FAIL.getCode());
        exceptionResult.setFailMessageList(tipMessageList);
    }

}
