/*
 * Pairs each open-API result with a four-digit text code and a Chinese message. getMsg resolves
 * the message through ResManager on each call, under the key "ApiErrCodeEnum_" plus the constant
 * name in project "imc-bdm-common". Renaming a constant therefore changes its resource key, while
 * getCode returns the same code.
 */
package kd.imc.bdm.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * Error codes of the open API. Codes: 0000 ok, 9999 error, 10xx bill push, 11xx preview,
 * 12xx negative-bill match, 13xx withdraw. Withdraw messages follow a bill number ("单据编号X...").
 */
public enum ApiErrCodeEnum {
    OK("0000", "成功"),
    ERROR("9999", "系统异常"),
    BILL_PUSH_NO_DATA("1001", "单据数据未传入"),
    BILL_PUSH_EXCEED_BATCH_LIMIT("1002", "单批次推送单据数量超过最大值"),
    BILL_PUSH_DETAIL_LIMIT("1003", "单据明细数量超过最大值"),
    BILL_PUSH_NO_ITEM_DATA("1004", "单据明细数据为空"),
    BILL_PUSH_TAXPAYERID_ERROR("1005", "销方纳税人识别号未在平台维护"),
    BILL_PUSH_BILL_ERROR("1006", "单据数据有误"),
    BILL_PUSH_ITEM_ERROR("1007", "单据明细数据有误"),
    BILL_PUSH_IS_AUTO("1008", "自动合并的单据需标记为自动开票"),
    BILL_PUSH_REMARK_OVER("1009", "红字发票备注长度超限"),
    BILL_HANDLER_ING("1010", "单据正在处理中，请稍后重试"),
    FIND_ORDER_NO("1011", "单据编号不能为空"),
    INVOICE_OPEN_BUYERID_CHECK("1012", "购方纳税人识别号不能超过20位"),
    NON_SELLER_INFO("1013", "组织编码与销方纳税人识别号不能同时为空"),
    FIND_EQINFO_NOTFINDEQ("1014", "未找到对应的开票设备"),
    INV_STOCK_NON_DEVICE("1015", "没有可用的开票设备"),
    INVOICE_CANCEL_NO_INVOICECODE("1016", "原发票代码为空"),
    INVOICE_CANCEL_NO_INVOICENUMBER("1017", "原发票号码为空"),
    OVER_CANRED_AMOUNT("1018", "超过发票可红冲金额"),
    BILL_PREVIEW_NEED_PASSWORD_ENTER_WRONG("1101", "是否需要密码只能填写Y或N"),
    BILL_PREVIEW_SAVETIME_LIMIT("1102", "预览保存天数只能是1到90的整数"),
    BILL_PREVIEW_CREATEURL_FAIL("1103", "预览链接生成失败"),
    BILL_MATCH_EMPTY("1201", "匹配单据数据为空"),
    BILL_MATCH_PULL_FORM_ERROR("1202", "匹配单据数据有误"),
    BILL_MATCH_CHECK_ERROR("1203", "批次号不存在或没有匹配结果"),
    /**
     * A successful withdrawal is reported with its own code 1300, not OK's 0000, so a withdraw
     * success never equals OK.getCode().
     */
    BILL_WITHDRAW_OK("1300", "回撤成功"),
    BILL_WITHDRAW_ILLEGAL_PARAM("1301", "请求参数不合法"),
    BILL_WITHDRAW_ILLEGAL_TAX_NO("1302", "销方纳税人识别号不合法"),
    BILL_WITHDRAW_NON_BILL_NO("1303", "单据编号列表为空"),
    BILL_WITHDRAW_LIMIT("1304", "单次回撤的单据不能超过50张"),
    BILL_WITHDRAW_NON_EPINFO("1305", "销方纳税人识别号对应的企业信息不存在"),
    BILL_WITHDRAW_NON_BILL("1306", "不存在"),
    BILL_WITHDRAW_SYSTEMSOURCE_NULL("1307", "不是接口推送的单据，不可回撤"),
    BILL_WITHDRAW_EXIST_REPLAY_NULL("1308", "存在关联的红冲或作废单据，不可回撤"),
    BILL_WITHDRAW_PROCESS_NULL("1309", "正在开票或处理中，不可回撤"),
    BILL_WITHDRAW_IRREVOCABLE("1310", "不满足回撤条件");

    /**
     * Codes are held as text, so leading zeros in values such as "0000" and "1001" are kept.
     */
    private final String code;
    private final String msg;

    ApiErrCodeEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        // The stored msg is passed as the default text. Nothing is cached, so every call goes back
        // to ResManager and picks up whatever resource it returns for this key.
        return ResManager.loadKDString(msg, "ApiErrCodeEnum_" + name(), "imc-bdm-common");
    }
}
