/*
 * Runs a dialog that attaches invoices to one or more selected bill-center bills and can later
 * undo that. The custom parameter fillInOpType picks the mode: "1" builds bill rows from the
 * passed dynamicObjects for a new fill-in, "2" rebuilds bill and invoice rows from saved fill-in
 * logs for cancelling, and any other value shows a view with no action buttons. In fill-in mode
 * the user adds invoice rows by typing a code or number, which propertyChanged turns into a
 * lookup, or by clicking those fields, which opens a filtered invoice list whose selection returns
 * through closedCallBack. Confirm runs a chain of row, sign and amount checks before it updates
 * each bill, appends the invoices and writes one log per bill. Cancel reverses the amounts, resets
 * statuses, clears each bill's invoice rows and deletes the matching log. The fillInBillType
 * parameter ("Positive", "Negative" or another value) decides which sign and range rules the
 * checks apply.
 */
package kd.imc.sim.formplugin.billcenter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.billcenter.sys.ExternalSystemDataHandler;
import kd.imc.sim.common.constant.BillCenterLogEnum;

/**
 * 账单回填发票及取消回填的界面插件
 */
public class SimBillCenterFillInFormPlugin extends AbstractFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(SimBillCenterFillInFormPlugin.class);

    /**
     * A static cached pool shared by every instance of this plugin; it creates threads on demand
     * and reuses idle ones. Only the three CompletableFuture queries in getFilterInvoiceNoList run
     * on it.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * 注册监听事件
     */
    @Override
    public void registerListener(EventObject e) {
        // Item clicks on the toolbar "toolbarap1" are routed to itemClick, and clicks on the two
        // invoice fields are routed to click, which opens the invoice picker.
        super.registerListener(e);
        //注册子表工具按钮监听事件
        this.addItemClickListeners("toolbarap1");
        //添加发票号码的点击事件
        TextEdit invoiceNoEdit = this.getView().getControl("invoiceno");
        // Registering the click listener is what lets click() open the invoice list; typing into
        // the same field still goes through propertyChanged instead.
        invoiceNoEdit.addClickListener(this);
        //添加发票代码的点击事件
        TextEdit invoiceCodeNoEdit = this.getView().getControl("invoicecode");
        invoiceCodeNoEdit.addClickListener(this);

    }

    /**
     * 创建后初始化数据事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 加载回填发票前加载页面
        initFillInvoiceViewMethod();
    }

    /**
     * 加载回填发票前加载页面方法处理
     */
    private void initFillInvoiceViewMethod() {
        //获取到需要操作的对象
        Label notice = this.getView().getControl("notice");
        //给对象赋值默认给值
        notice.setText(ResManager.loadKDString("勾选多个单据时，默认为多个单据合并开票。点击【确认】视为开票结束，开票结束后不可再次回填发票。"
                ,"SimFillInInvoicePlugin_0", "imc-sim-webapi"));
        //显示发票类型面板
        this.getView().setVisible(Boolean.TRUE,"edittypepane");
        // Starts at zero so that in the read-only mode (neither "1" nor "2") the label still shows
        // a valid figure, 0.00 after setScale.
        BigDecimal totalAmount = BigDecimal.ZERO;
        //获取到传递过来的值
        Map<String,Object> customParamsMap = this.getView().getFormShowParameter().getCustomParams();
        //获取操作类型的值
        String fillInOpType = (String) customParamsMap.get("fillInOpType");
        //如果是回填操作
        if("1".equals(fillInOpType)) {
            //获取到总的金额
            totalAmount = getAllBillTotalAmount();
            //将发票面板按钮显示出来
            this.getView().setVisible(Boolean.TRUE, "cofirmaddrelateinvs");
            //隐藏取消按钮面板
            this.getView().setVisible(Boolean.FALSE, "canceladdrelateinvs");
            //初始化回填参数
            initFillInvoiceViewByFillIn(customParamsMap);
        //如果是取消操作
        } else if("2".equals(fillInOpType)) {
            //获取总的金额
            totalAmount = getAllBillTotalAmount(customParamsMap);
            //显示取消回填操作按钮
            this.getView().setVisible(Boolean.TRUE, "canceladdrelateinvs");
            //隐藏回填操作按钮
            this.getView().setVisible(Boolean.FALSE, "cofirmaddrelateinvs");
            //初始化界面发票面板字段值
            initFillInvoiceViewByCancel(customParamsMap);
        } else {
            //隐藏点击的按钮面板
            this.getView().setVisible(Boolean.FALSE, "new", "delete");
            // A missing or unknown fillInOpType lands here, so the new and delete buttons and the
            // whole button pane are hidden and the dialog can only be looked at or closed.
            this.getView().setVisible(Boolean.FALSE, "buttonpane");
        }
        //给总金额的标签赋值
        Label billtips = this.getView().getControl("billtips");
        //给默认值赋值
        String billTips = String.format(ResManager.loadKDString("本次勾选的账单总金额合计是:%s元", "SimFillInInvoicePlugin_1", "imc-sim-webapi"),
                totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
        //给标题设置值
        billtips.setText(billTips);
    }

    /**
     * 当前单据回填金额的汇总
     * @param customParamsMap 传递的参数
     * @return 合计金额
     */
    private BigDecimal getAllBillTotalAmount(Map<String, Object> customParamsMap) {
        //默认总的金额为0.00
        BigDecimal totalAmount = new BigDecimal("0.00");
        //获取传递过来的值
        JSONArray jsonArray = (JSONArray) customParamsMap.get("billRelateInvoices");
        // Cancel mode sums the bill totals stored in the logs: each log's inner_param_tag is a
        // JSON string whose billCenterData is another JSON string. For logs holding 100.00 and
        // 50.50 the result is 150.50; a log with a blank tag or blank billCenterData adds nothing.
        if (jsonArray != null && jsonArray.size() > 0) {
            for (int i = 0; i < jsonArray.size(); i++) {
                //转化为json对象
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String innerParam = jsonObject.getString("inner_param_tag");
                if (!StringUtils.isBlank(innerParam)) {
                    JSONObject subObject = JSONObject.parseObject(innerParam);
                    String billCenterData = subObject.getString("billCenterData");
                    if (!StringUtils.isBlank(billCenterData)) {
                        JSONObject billCenterObject = JSONObject.parseObject(billCenterData);
                        //获取到单据中心分录明细凭证总额
                        BigDecimal bill_total_amount = billCenterObject.getBigDecimal("bill_total_amount");
                        // Every billCenterData reached here must carry bill_total_amount, because
                        // BigDecimal.add does not accept null.
                        totalAmount = totalAmount.add(bill_total_amount);
                    }
                }
            }
        }
        return totalAmount;
    }

    /**
     * 根据操作类型来汇总计算总额
     * @return 合计金额
     */
    private BigDecimal getAllBillTotalAmount() {
        //默认总的金额为0.00
        BigDecimal totalAmount = new BigDecimal("0.00");
        // Fill-in mode sums total_amount of each passed bill. The containsKey check always holds
        // when this is called from the "1" branch; bills of 300.00 and 200.00 give 500.00.
        Map<String, Object> customParamsMap = this.getView().getFormShowParameter().getCustomParams();
        //判断参数是否存在
        if (customParamsMap.containsKey("fillInOpType")) {
            // dynamicObjects must be a fastjson JSONArray; an absent or empty array leaves the
            // total at 0.00.
            JSONArray jsonArray = (JSONArray) customParamsMap.get("dynamicObjects");
            if (jsonArray != null && jsonArray.size() > 0) {
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    //总的金额累加
                    totalAmount = totalAmount.add(jsonObject.getBigDecimal("total_amount"));
                }
            }
        }
        return totalAmount;
    }

    /**
     * 取消回填操作数据的加载处理
     * @param customParamsMap 参数值
     */
    private void initFillInvoiceViewByCancel(Map<String, Object> customParamsMap) {
        //获取传递过来的参数
        JSONArray jsonArray = (JSONArray) customParamsMap.get("billRelateInvoices");
        // Bill rows are rebuilt first, then the invoices of every log are merged. The confirm path
        // writes the full invoice list into each bill's log, so two bills filled with the same two
        // invoices produce four invoice JSON objects here that collapse to two rows.
        if (jsonArray != null && jsonArray.size() > 0) {
            //账单分录数据
            this.initBillEntryView(jsonArray);
            //发票数据集合
            Map<String, JSONObject> invoiceDataMap = new HashMap<>(jsonArray.size());
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // A log with no invoiceDataList (null or empty array) contributes bill data only
                // and is skipped here.
                JSONArray subArray = getInvoiceParamMethod(jsonObject);
                if (subArray == null || subArray.size() == 0) {
                    continue;
                }
                for (int j = 0; j < subArray.size(); j++) {
                    JSONObject invoiceObject = subArray.getJSONObject(j);
                    //发票类型
                    String invoiceType = invoiceObject.getString("invoicetype");
                    //发票代码
                    String invoiceCode = invoiceObject.getString("invoicecode");
                    //发票号码
                    String invoiceNo = invoiceObject.getString("invoiceno");
                    //发票的唯一标识
                    String key = invoiceType + invoiceCode + invoiceNo;
                    // The key concatenates type, code and number; a null code is joined as the
                    // text "null", so an invoice without a code still gets a stable key. The first
                    // occurrence wins and later copies are dropped.
                    if (!invoiceDataMap.containsKey(key)) {
                        //将发票放入集合Map中进行存储判断
                        invoiceDataMap.put(key , invoiceObject);
                    }
                }
            }
            //发票分录数据的回显
            this.initInvoiceEntryView(invoiceDataMap);
        }
    }

    /**
     * 初始化账单分录数据
     * @param jsonArray 数据对象
     */
    private void initBillEntryView(JSONArray jsonArray) {
        //第一步，锁定视图
        this.getModel().beginInit();
        // Rows are written while the model is in the init mode opened by beginInit, so endInit
        // must close it and updateView then pushes the new rows to the grid.
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            // Same two-level JSON unwrapping as in the cancel-mode total, so the displayed total
            // and the rows built here come from the same logs.
            String innerParam = jsonObject.getString("inner_param_tag");
            if (!StringUtils.isBlank(innerParam)) {
                JSONObject subObject = JSONObject.parseObject(innerParam);
                String billCenterData = subObject.getString("billCenterData");
                if (!StringUtils.isBlank(billCenterData)) {
                    JSONObject billCenterObject = JSONObject.parseObject(billCenterData);
                    //创建一行数据
                    int row = this.getView().getModel().createNewEntryRow("bill_entryentity");
                    //设置系统来源
                    this.getModel().setValue("system_code", billCenterObject.getString("system_code"), row);
                    //设置账单号码
                    this.getModel().setValue("bill_no", billCenterObject.getString("bill_no"), row);
                    //设置账单凭证总额
                    this.getModel().setValue("bill_total_amount", billCenterObject.getBigDecimal("bill_total_amount"), row);
                    //设置可推送的金额
                    this.getModel().setValue("can_push_amount", billCenterObject.getBigDecimal("can_push_amount"), row);
                    //设置合计已推送的金额
                    this.getModel().setValue("pushed_amount", billCenterObject.getBigDecimal("pushed_amount"), row);
                    //设置已开票的合计金额
                    this.getModel().setValue("opened_amount", billCenterObject.getBigDecimal("opened_amount"), row);
                    //设置可开票的合计金额
                    this.getModel().setValue("can_open_amount", billCenterObject.getBigDecimal("can_open_amount"), row);
                    //设置本次回填的金额
                    this.getModel().setValue("fill_in_amount", billCenterObject.getBigDecimal("fill_in_amount"), row);
                    //设置剩余可开票的金额
                    this.getModel().setValue("remain_amount", billCenterObject.getBigDecimal("remain_amount"), row);
                    //设置当前字段不允许修改
                    this.getView().setEnable(Boolean.FALSE, row, "fill_in_amount");
                }
            }
        }
        //释放视图
        this.getModel().endInit();
        //更新账单分录视图
        this.getView().updateView("bill_entryentity");
    }

    /**
     * 从回填日志参数中解析发票数据列表
     * @param jsonObject 回填日志数据
     * @return 发票数据，没有时为null
     */
    private JSONArray getInvoiceParamMethod(JSONObject jsonObject) {
        // Returns null rather than an empty array when either the tag or invoiceDataList is blank;
        // the caller checks for both null and size 0.
        String innerParam = jsonObject.getString("inner_param_tag");
        if (StringUtils.isBlank(innerParam)) {
            return null;
        }
        // inner_param_tag holds the JSON text written by dealSaveBillAndInvoiceRelation, so
        // invoiceDataList is itself a JSON array serialized as a string.
        JSONObject subObject = JSONObject.parseObject(innerParam);
        String invoiceDataList = subObject.getString("invoiceDataList");
        if (StringUtils.isBlank(invoiceDataList)) {
            return null;
        }
        // Each element carries invoicetype, invoiceno, invoicecode, issuetime as a formatted
        // string, and the three amounts, matching the keys read by initInvoiceEntryView.
        JSONArray jsonArray = JSONArray.parseArray(invoiceDataList);
        return jsonArray;
    }

    /**
     * 初始化发票分录数据
     * @param invoiceDataMap 发票数据
     */
    private void initInvoiceEntryView(Map<String, JSONObject> invoiceDataMap) {
        // In cancel mode the invoice list must match what was filled in, so adding and deleting
        // rows is hidden and every field of each row is locked below.
        this.getView().setVisible(Boolean.FALSE,"new", "delete");
        //第一步，锁定视图
        this.getModel().beginInit();
        // HashMap iteration order is unspecified, so rows may not appear in the order they were
        // stored in the logs.
        for (Map.Entry<String, JSONObject> entryObject : invoiceDataMap.entrySet()) {
            JSONObject invoiceObject = entryObject.getValue();
            //创建一行数据
            int row = this.getView().getModel().createNewEntryRow("invoice_entryentity");
            //设置发票类型
            this.getModel().setValue("invoicetype", invoiceObject.getString("invoicetype"), row);
            //设置当前字段不允许修改
            this.getView().setEnable(Boolean.FALSE, row, "invoicetype");
            //发票代码
            String invoiceCode = invoiceObject.getString("invoicecode");
            //设置发票代码
            this.getModel().setValue("invoicecode", invoiceCode, row);
            //设置当前字段不允许修改
            this.getView().setEnable(Boolean.FALSE, row, "invoicecode");
            //发票号码
            String invoiceNo = invoiceObject.getString("invoiceno");
            //设置发票号码
            this.getModel().setValue("invoiceno", invoiceNo, row);
            //设置当前字段不允许修改
            this.getView().setEnable(Boolean.FALSE, row, "invoiceno");
            //设置开票日期
            this.getModel().setValue("issuetime", invoiceObject.getString("issuetime"), row);
            //设置当前字段不允许修改
            this.getView().setEnable(Boolean.FALSE, row, "issuetime");
            //设置合计金额
            this.getModel().setValue("totalamount", invoiceObject.getBigDecimal("totalamount"), row);
            //设置当前字段不允许修改
            this.getView().setEnable(Boolean.FALSE, row, "totalamount");
            //设置不含税金额
            this.getModel().setValue("invoiceamount", invoiceObject.getBigDecimal("invoiceamount"), row);
            //设置当前字段不允许修改
            this.getView().setEnable(Boolean.FALSE, row, "invoiceamount");
            //设置税额
            this.getModel().setValue("totaltax", invoiceObject.getBigDecimal("totaltax"), row);
            //设置当前字段不允许修改
            this.getView().setEnable(Boolean.FALSE, row, "totaltax");
        }
        //释放视图
        this.getModel().endInit();
        //更新发票分录视图
        this.getView().updateView("invoice_entryentity");
    }

    /**
     * 加载数据类型为回填
     * @param customParamsMap 需要处理的数据
     */
    private void initFillInvoiceViewByFillIn(Map<String, Object> customParamsMap) {
        // Field names differ from the bill entry: billno maps to bill_no, total_amount to
        // bill_total_amount, pushamount to pushed_amount, invoice_amount to opened_amount, and
        // invoicable_amount fills both can_push_amount and can_open_amount. fill_in_amount is not
        // set, so the user enters it per row.
        JSONArray jsonArray = (JSONArray) customParamsMap.get("dynamicObjects");
        if (jsonArray != null && jsonArray.size() > 0) {
            //第一步，锁定视图
            this.getModel().beginInit();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                //创建一行数据
                int row = this.getView().getModel().createNewEntryRow("bill_entryentity");
                //设置系统来源
                this.getModel().setValue("system_code", jsonObject.getString("system_code"), row);
                //设置账单号码
                this.getModel().setValue("bill_no", jsonObject.getString("billno"), row);
                //设置账单凭证总额
                this.getModel().setValue("bill_total_amount", jsonObject.getString("total_amount"), row);
                //设置可推送的金额
                this.getModel().setValue("can_push_amount", jsonObject.getString("invoicable_amount"), row);
                //设置合计已推送的金额
                this.getModel().setValue("pushed_amount", jsonObject.getString("pushamount"), row);
                //设置已开票的合计金额
                this.getModel().setValue("opened_amount", jsonObject.getString("invoice_amount"), row);
                //设置可开票的合计金额
                this.getModel().setValue("can_open_amount", jsonObject.getString("invoicable_amount"), row);
                //设置剩余可开票的金额
                this.getModel().setValue("remain_amount", jsonObject.getBigDecimal("remain_amount"), row);
            }
            //释放视图
            this.getModel().endInit();
            //更新账单分录视图
            this.getView().updateView("bill_entryentity");
        }
    }

    /**
     * 数据绑定后的事件（在初始化数据后）
     */
    @Override
    public void afterBindData(EventObject e) {
        // Adds nothing beyond the base behaviour; all field values are set in afterCreateNewData.
        super.afterBindData(e);
    }

    /**
     * 属性值改变
     * @param e 事件
     */
    public void propertyChanged(PropertyChangedArgs e) {
        //获取到属性的值
        IDataEntityProperty property = e.getProperty();
        //获取属性的名称
        String name = property.getName();
        //获取发生改变的值
        ChangeData changeData = e.getChangeSet()[0];
        //获取行索引
        int editIndex = changeData.getRowIndex();
        // Only the first ChangeData is read, so the row index comes from the first change in the
        // set. Code and number trigger a lookup, the four value fields recompute the total, and
        // fill_in_amount is range-checked with the default message.
        switch (name) {
            //当前修改的是发票代码
            case "invoicecode":
                //自动填写金额
                autoWriteAmount(editIndex, name);
                break;
            //当前修改的是发票号码
            case "invoiceno":
                // Either part of the code/number pair can complete the lookup key, so both route
                // to the same handler with the field name passed for validation.
                autoWriteAmount(editIndex, name);
                break;
            //当前修改的是发票类型
            case "invoicetype":
                //总金额的所有相关联计算
                setTotalAmountMethod(editIndex);
                break;
            // totalamount depends on type, code, number, date, amount and tax all being filled, so
            // a change to any of these recomputes it.
            case "invoiceamount":
                setTotalAmountMethod(editIndex);
                break;
            case "totaltax":
                setTotalAmountMethod(editIndex);
                break;
            case "issuetime":
                setTotalAmountMethod(editIndex);
                break;
            // A null message makes checkFillInAmount use its own default when there are no invoice
            // rows; an out-of-range amount throws and the edit is reported as an error.
            case "fill_in_amount":
                //校验回填金额
                checkFillInAmount(editIndex, null);
                break;
            // totalamount written by setTotalAmountMethod, and any other field, falls through
            // here, so recomputing the total does not trigger itself again.
            default:
                break;
        }
    }

    /**
     * 按钮的点击事件
     * @param evt 监听事件
     */
    public void itemClick(ItemClickEvent evt) {
        // Keys correspond to toolbar items registered in registerListener.
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            //开票结束按钮
            case "cofirmaddrelateinvs":
                // If confirmFillInInvoiceMethod throws, the two lines after it are skipped, so the
                // parent gets nothing and the dialog stays open for correction.
                LOGGER.info("发票回填开始");
                //确认回填所有发票信息
                this.confirmFillInInvoiceMethod();
                //返回父界面
                this.getView().returnDataToParent("cofirmaddrelateinvs");
                //关闭界面
                this.getView().close();
                break;
            //取消回填
            case "canceladdrelateinvs":
                // The empty-bill case of cancelFillInInvoiceMethod only shows a notification, so
                // the parent still receives "canceladdrelateinvs" and the dialog closes.
                LOGGER.info("取消回填开始");
                //取消回填发票信息
                this.cancelFillInInvoiceMethod();
                //返回父界面
                this.getView().returnDataToParent("canceladdrelateinvs");
                //关闭界面
                this.getView().close();
                break;
            //取消按钮
            case "cancel":
                // Closes without returnDataToParent, so the parent receives no result key.
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 发票回填确认处理
     */
    private void confirmFillInInvoiceMethod() {
        //获取发票账单分录
        DynamicObjectCollection billCenterCollection = this.getView().getModel().getEntryEntity("bill_entryentity");
        // Order: per-row fill amount ranges, required invoice fields, sign of the invoice total,
        // total fill amount against invoice total, invoice number reuse, then the bill updates and
        // the log writes, then the notice to the front system. Every check that throws comes before
        // the first save.
        if (billCenterCollection != null && !billCenterCollection.isEmpty()) {
            // This text only appears if the invoice entry is empty, in which case
            // checkFillInAmount notifies instead of throwing and the else branch below throws the
            // same message.
            String errorMsg = ResManager.loadKDString("发票区域的分录数据为空，不能操作确认回填",
                    "SimFillInInvoicePlugin_15", "imc-sim-webapi");
            // Each bill row is checked in order and the first out-of-range row throws, naming its
            // 1-based row number.
            for (int editIndex = 0; editIndex < billCenterCollection.size(); editIndex++) {
                checkFillInAmount(editIndex, errorMsg);
            }
            //获取当前界面的发票分录数据
            DynamicObjectCollection invoiceItemCollection = this.getView().getModel().getEntryEntity("invoice_entryentity");
            if (invoiceItemCollection != null && !invoiceItemCollection.isEmpty()) {
                // Counts from 1 so the messages match the row numbers shown to the user.
                int rowIndex = 1;
                //循环判断发票分录的数据
                for(DynamicObject invoiceItem : invoiceItemCollection) {
                    //获取发票类型
                    String invoiceType = invoiceItem.getString("invoicetype");
                    //获取到发票号码
                    String invoiceNo = invoiceItem.getString("invoiceno");
                    //获取开票日期
                    Date issueTime = invoiceItem.getDate("issuetime");
                    //首先判断以下原始数据的类型和发票号码、开票日期是否正常
                    if (StringUtils.isBlank(invoiceType)
                            ||StringUtils.isBlank(invoiceNo)
                            || issueTime == null) {
                        // Code is not required here because all-electric invoices have none.
                        String errorMsg1 = String.format(ResManager.loadKDString("发票列表区域中第:%s行的分录数据发票类型、发票号码、开票时间为空，不能操作确认回填",
                                "SimFillInInvoicePlugin_22", "imc-sim-webapi"), rowIndex);
                        throw new KDBizException(errorMsg1);
                    }
                    //获取发票的金额和税额
                    BigDecimal invoiceAmount = invoiceItem.getBigDecimal("invoiceamount");
                    BigDecimal taxAmount = invoiceItem.getBigDecimal("totaltax");
                    BigDecimal totalAmount = invoiceItem.getBigDecimal("totalamount");
                    //首先判断以下原始数据的金额是否正常
                    if (invoiceAmount == null
                            || taxAmount == null
                            || totalAmount == null) {
                        // All three amounts must be present, since the later checks add
                        // totalamount and the bill update copies all three.
                        String errorMsg1 = String.format(ResManager.loadKDString("发票列表区域中第:%s行的分录数据发票金额(不含税)、税额、价税合计为空，不能操作确认回填",
                                "SimFillInInvoicePlugin_23", "imc-sim-webapi"), rowIndex);
                        throw new KDBizException(errorMsg1);
                    }
                    // Only advanced after a row passes both checks, so it equals the position of
                    // the row being checked.
                    rowIndex++;
                }
                //确认当前发票和账单的关系数据是否正常
                String tipMsg = this.dealCheckBillAndInvoiceMethod(invoiceItemCollection);
                // The sign check runs before the range check so that, for example, a negative
                // invoice total on a Positive bill gets the sign message rather than the range
                // message.
                if (StringUtils.isNotBlank(tipMsg)) {
                    throw new KDBizException(tipMsg);
                }
                //确认账单合计和发票合计金额是否正常
                tipMsg = this.dealCheckBillAndInvoiceAmount(billCenterCollection,invoiceItemCollection);
                // Passing both checks means a Positive fill of 500 against invoices of 520, or a
                // Negative fill of -300 against invoices of -350, is accepted.
                if (StringUtils.isNotBlank(tipMsg)) {
                    throw new KDBizException(tipMsg);
                }
                //校验当前发票号码是否被其他账单使用
                this.dealCheckInvoiceNoUsedMethod(invoiceItemCollection);
                //修改当前账单分录的状态
                this.dealUpdateFillInBillCenterData(billCenterCollection,invoiceItemCollection);
                //保存当前操作单据和发票的关系
                this.dealSaveBillAndInvoiceRelation(billCenterCollection,invoiceItemCollection);
                //通知前置系统开票结果
                this.dealNoticeResultToFrontSystem(billCenterCollection);
            } else {
                // Reached when bills exist but no invoice row was added.
                String errorMsg1 = ResManager.loadKDString("发票区域的分录数据为空，不能操作确认回填",
                        "SimFillInInvoicePlugin_15", "imc-sim-webapi");
                throw new KDBizException(errorMsg1);
            }
        } else {
            // Reached only when the bill entry itself is empty.
            String errorMsg = ResManager.loadKDString("账单区域的分录数据为空，不能操作确认回填",
                    "SimFillInInvoicePlugin_16", "imc-sim-webapi");
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * editExit tracks the row index so getNotUsedInvoiceNoList leaves out this row's own number;
     * otherwise every number would match itself in the in-form part of the set. The blocked set is
     * rebuilt from the database once per row, so N rows cost N rounds of its three loads.
     */
    private void dealCheckInvoiceNoUsedMethod(DynamicObjectCollection invoiceItemCollection) {
        int editExit = 0;
        for(DynamicObject invoiceItem : invoiceItemCollection) {
            String invoiceNo = invoiceItem.getString("invoiceno");
            boolean flag = this.dealCheckInvoiceIsExist(invoiceNo);
            // A duplicate inside the form stops the confirm with an exception, before any save.
            if (flag) {
                String errorMsg = String.format(ResManager.loadKDString("当前发票号码:%s，重复添加发票分录数据", "SimFillInInvoicePlugin_9",
                        "imc-sim-webapi"), invoiceNo);
                throw new KDBizException(errorMsg);
            }
            //获取不允许回填的发票号码的列表
            Set<String> invoiceNoSet = this.getNotUsedInvoiceNoList(editExit);
            // Any number seen in another row, in a recent bill-invoice relation, in a filled or
            // converted bill, or in a matching original bill stops the confirm with an exception.
            if (!invoiceNoSet.isEmpty() && invoiceNoSet.contains(invoiceNo)) {
                String errorMsg = String.format(ResManager.loadKDString("当前发票号码：%s不可回填，原因：跟账单有关联的发票，不允许再次回填到账单。",
                        "SimFillInInvoicePlugin_21", "imc-sim-webapi"), invoiceNo);
                throw new KDBizException(errorMsg);
            }
            editExit++;
        }
    }

    /**
     * 通知发票结果给前置系统
     * @param billCenterCollection 账单的分录
     */
    private void dealNoticeResultToFrontSystem(DynamicObjectCollection billCenterCollection) {
        // For each bill found by bill number and system code, one InvoiceVo is built per stored
        // invoice row. Invoice type and buyer data come from the bill header, amounts and date
        // from the invoice row, and every call receives the same sim_vatinvoice object that
        // carries only systemsource.
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        //循环账单分录信息的处理
        for (DynamicObject billCenterObject : billCenterCollection) {
            //获取当前分录的系统来源
            String systemCode = billCenterObject.getString("system_code");
            //获取账单号码
            String billNo = billCenterObject.getString("bill_no");
            //加载对应的数据
            DynamicObject dynamicObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno",
                    billNo, systemCode);
            // A bill not found by dealCheckBillCenterDataMethod is passed over without any
            // message.
            if (dynamicObject != null) {
                ExternalSystemDataHandler externalSystemDataHandler = new ExternalSystemDataHandler();
                //发票主表对象
                DynamicObject invoiceObject = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
                //构建数据添加的参数
                invoiceObject.set("systemsource", systemCode);
                //获取原始单据发票的分录数据
                DynamicObjectCollection invoiceCollection = dynamicObject.getDynamicObjectCollection("invoice");
                for (DynamicObject invoiceItem : invoiceCollection) {
                    InvoiceVo invoiceVo = new InvoiceVo();
                    invoiceVo.setSystemSource(systemCode);
                    invoiceVo.setBillNo(billNo);
                    invoiceVo.setInvoiceNum(invoiceItem.getString("invoiceno"));
                    invoiceVo.setInvoiceCode(invoiceItem.getString("invoicecode"));
                    invoiceVo.setInvoiceType(dynamicObject.getString("invoicetype"));
                    invoiceVo.setIncludeTaxAmount(invoiceItem.getBigDecimal("totalamount"));
                    invoiceVo.setRemark(null);
                    invoiceVo.setBuyerTaxpayerId(dynamicObject.getString("buyertaxno"));
                    invoiceVo.setBuyerName(dynamicObject.getString("buyername"));
                    invoiceVo.setInvoiceDate(invoiceItem.getDate("issuetime"));
                    externalSystemDataHandler.dealUpdateOpenInvoiceStatus(invoiceObject, invoiceVo);
                }
            }
        }
    }

    /**
     * 保存当前操作发票和账单的关系
     * @param billCenterCollection 账单的分录
     * @param invoiceItemCollection 发票的分录
     */
    private void dealSaveBillAndInvoiceRelation(DynamicObjectCollection billCenterCollection,
                                                DynamicObjectCollection invoiceItemCollection) {
        // Writes one log per bill whose inner text is
        // {"billCenterData":{...},"invoiceDataList":[...]}; this is the JSON that cancel mode
        // parses, and the full invoice list is repeated in each bill's log.
        BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
        //获取操作类型
        String opType = BillCenterLogEnum.INVOICE_FILL_IN_OP_TYPE.getBillStatus();
        for (DynamicObject dynamicObject : billCenterCollection) {
            JSONObject jsonObject = new JSONObject();
            JSONObject subObject = new JSONObject();
            subObject.put("system_code", dynamicObject.getString("system_code"));
            subObject.put("bill_no", dynamicObject.getString("bill_no"));
            subObject.put("bill_total_amount", dynamicObject.getBigDecimal("bill_total_amount"));
            subObject.put("can_open_amount", dynamicObject.getBigDecimal("can_open_amount"));
            subObject.put("can_push_amount", dynamicObject.getBigDecimal("can_push_amount"));
            subObject.put("opened_amount", dynamicObject.getBigDecimal("opened_amount"));
            subObject.put("pushed_amount", dynamicObject.getBigDecimal("pushed_amount"));
            subObject.put("fill_in_amount", dynamicObject.getBigDecimal("fill_in_amount"));
            subObject.put("remain_amount", dynamicObject.getBigDecimal("remain_amount"));
            jsonObject.put("billCenterData", subObject);
            //发票的数据汇总到里面
            JSONArray subArray = new JSONArray();
            for (DynamicObject invoiceItem : invoiceItemCollection) {
                JSONObject invoiceObject = new JSONObject();
                invoiceObject.put("invoicetype", invoiceItem.getString("invoicetype"));
                invoiceObject.put("invoiceno", invoiceItem.getString("invoiceno"));
                invoiceObject.put("invoicecode", invoiceItem.getString("invoicecode"));
                // The date is stored as text; cancel mode later reads it back with getString and
                // sets issuetime from that text.
                invoiceObject.put("issuetime", DateUtils.format(invoiceItem.getDate("issuetime"), "yyyy-MM-dd HH:mm:ss"));
                invoiceObject.put("invoiceamount", invoiceItem.getBigDecimal("invoiceamount"));
                invoiceObject.put("totaltax", invoiceItem.getBigDecimal("totaltax"));
                invoiceObject.put("totalamount", invoiceItem.getBigDecimal("totalamount"));
                subArray.add(invoiceObject);
            }
            jsonObject.put("invoiceDataList", subArray);
            String systemCode = dynamicObject.getString("system_code");
            String billNoParam = dynamicObject.getString("bill_no");
            String innerParam = jsonObject.toJSONString();
            // Bill number and system code go in as separate arguments so the log can later be
            // found with a filter on system_code, billno and operate_type.
            billCenterInvoiceLogService.dealSaveInterfaceLogDataByType(systemCode, opType,
                    billNoParam, innerParam, null);
        }
    }

    /**
     * 更新相关回填的单据的状态
     * @param billCenterCollection 账单数据
     * @param invoiceItemCollection 发票数据
     */
    private void dealUpdateFillInBillCenterData(DynamicObjectCollection billCenterCollection,
                                                DynamicObjectCollection invoiceItemCollection) {
        // For each bill: invoice_status becomes "1" whatever the amounts, invoice_amount grows by
        // fill_in_amount, and remain_amount = invoicable_amount - new invoice_amount. With
        // invoicable 1000, already invoiced 200 and a fill of 300, invoice_amount becomes 500 and
        // remain_amount 500.
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        //循环账单分录信息的处理
        for (DynamicObject dynamicObject : billCenterCollection) {
            //获取当前分录的系统来源
            String systemCode = dynamicObject.getString("system_code");
            //获取账单号码
            String billNo = dynamicObject.getString("bill_no");
            //获取当前账单回填的金额
            BigDecimal fillInAmount = dynamicObject.getBigDecimal("fill_in_amount");
            //加载原单数据
            DynamicObject billCenterObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno",
                    billNo, systemCode);
            // A bill that cannot be loaded is skipped, so nothing is added to it and it is not
            // saved.
            if (billCenterObject != null) {
                //设置当前账单为已开票状态
                billCenterObject.set("invoice_status", "1");
                //本次回填金额加上之前账单已开票的金额
                BigDecimal invoicedAmount = fillInAmount.add(billCenterObject.getBigDecimal("invoice_amount"));
                //设置当前账单的合计开票金额
                billCenterObject.set("invoice_amount", invoicedAmount);
                //设置当前账单的剩余可开票金额【剩余可开票金额 = 本次可开票发票的金额 - 合计开票的金额 】
                BigDecimal remainAmount = billCenterObject.getBigDecimal("invoicable_amount").subtract(invoicedAmount);
                // Can go negative if more was invoiced than was invoicable; nothing here clamps
                // it.
                billCenterObject.set("remain_amount", remainAmount);
                //标记当前账单已回填发票
                billCenterObject.set("fill_in_status", "1");
                //获取当前发票的分录数据
                DynamicObjectCollection billCenterInvoiceCollection = billCenterObject.getDynamicObjectCollection("invoice");
                //循环获取到账单的发票数据
                for(DynamicObject invoiceItem : invoiceItemCollection) {
                    //新增一条分录数据进去
                    DynamicObject billCenterInvoice = billCenterInvoiceCollection.addNew();
                    //设置发票号码
                    billCenterInvoice.set("invoiceno", invoiceItem.getString("invoiceno"));
                    //设置发票代码
                    billCenterInvoice.set("invoicecode", invoiceItem.getString("invoicecode"));
                    //设置开票时间
                    billCenterInvoice.set("issuetime", invoiceItem.get("issuetime"));
                    //设置发票金额
                    billCenterInvoice.set("invoiceamount", invoiceItem.getBigDecimal("invoiceamount"));
                    //设置税额
                    billCenterInvoice.set("totaltax", invoiceItem.getBigDecimal("totaltax"));
                    //设置价税合计
                    billCenterInvoice.set("totalamount", invoiceItem.getBigDecimal("totalamount"));
                }
                // Each bill is saved by its own call inside the loop.
                ImcSaveServiceHelper.save(billCenterObject);
            }
        }
    }

    /**
     * 处理校验回填的账单和发票的金额是否正确
     * @param billCenterCollection 账单分录的数据
     * @param invoiceItemCollection 发票分录的数据
     * @return 提示信息
     */
    private String dealCheckBillAndInvoiceAmount(DynamicObjectCollection billCenterCollection,
                                                 DynamicObjectCollection invoiceItemCollection) {
        //本次回填的总金额
        BigDecimal total_fill_in_amount = BigDecimal.ZERO;
        // Sums the user's fill amounts across all bill rows and the invoice totals across all
        // invoice rows.
        for (DynamicObject billCenterObject : billCenterCollection) {
            total_fill_in_amount = total_fill_in_amount.add(billCenterObject.getBigDecimal("fill_in_amount"));
        }
        //本次回填的所有发票的总金额，总金额合计(正常，负数，零票)
        BigDecimal total_invoice_amount = BigDecimal.ZERO;
        for (DynamicObject invoiceItem : invoiceItemCollection) {
            total_invoice_amount = total_invoice_amount.add(invoiceItem.getBigDecimal("totalamount"));
        }
        //回填账单数据提示
        String tipMsg = null;
        //获取到传递过来的值
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //获取到单据的类型
        String fillInBillType = (String) customParams.get("fillInBillType");
        //如果是正票
        if ("Positive".equals(fillInBillType)) {
            // Positive rule: 0 < total fill <= invoice total. Fills of 300 and 200 against
            // invoices of 480 give 500 > 480 and fail.
            if (total_fill_in_amount.compareTo(BigDecimal.ZERO) <= 0
                    || total_fill_in_amount.compareTo(total_invoice_amount) > 0) {
                tipMsg = ResManager.loadKDString("回填的总金额超出发票总金额，请检查后重新填写。具体规则：0<回填金额之和<=发票总金额",
                        "SimFillInInvoicePlugin_17", "imc-sim-webapi");
            }
        //如果是负票
        } else if("Negative".equals(fillInBillType)){
            // Negative rule mirrors the positive one: invoice total <= total fill < 0. A fill of
            // -300 against invoices of -350 passes; -400 against -350 fails.
            if (total_fill_in_amount.compareTo(BigDecimal.ZERO) > 0
                    || total_fill_in_amount.compareTo(total_invoice_amount) < 0) {
                tipMsg = ResManager.loadKDString("回填的总金额超出发票总金额，请检查后重新填写。具体规则：0>回填金额之和>=发票总金额",
                        "SimFillInInvoicePlugin_18", "imc-sim-webapi");
            }
        //其他类型（零票）
        } else {
            // Any other type, including a missing parameter, requires exact equality; for a zero
            // bill that means both sums are 0.
            if (total_fill_in_amount.compareTo(total_invoice_amount) != 0) {
                tipMsg = ResManager.loadKDString("账单合计金额为0时，回填的发票总金额必须为0",
                        "SimFillInInvoicePlugin_20", "imc-sim-webapi");
            }
        }
        return tipMsg;
    }

    /**
     * 校验当前账单和发票的关系数据的校验
     * @param invoiceCollection 发票的分录
     * @return 提示信息
     */
    private String dealCheckBillAndInvoiceMethod(DynamicObjectCollection invoiceCollection) {
        //回填账单数据提示
        String tipMsg = null;
        //获取到传递过来的值
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //获取到单据的类型
        String fillInBillType = (String) customParams.get("fillInBillType");
        //本次回填的所有发票的总金额，总金额合计(正常，负数)
        BigDecimal totalAmount = new BigDecimal("0.00");
        // Only the sign of the invoice total is checked against the bill type. A zero total passes
        // for Positive and Negative here and is left to the amount check, which rejects it because
        // the fill must be strictly positive or negative.
        for (DynamicObject invoiceObject : invoiceCollection) {
            totalAmount = totalAmount.add(invoiceObject.getBigDecimal("totalamount"));
        }
        //如果合计大于0，账单是负数
        if (totalAmount.compareTo(BigDecimal.ZERO) > 0 && "Negative".equals(fillInBillType) ) {
            tipMsg = ResManager.loadKDString("单据合计为负，回填的发票总金额必须为负",
                    "SimFillInInvoicePlugin_7", "imc-sim-webapi");
        //如果合计小于0，账单是正数
        } else if (totalAmount.compareTo(BigDecimal.ZERO) < 0 && "Positive".equals(fillInBillType)) {
            tipMsg = ResManager.loadKDString("单据合计为正，回填的发票总金额必须为正",
                    "SimFillInInvoicePlugin_8", "imc-sim-webapi");
        //判读是否是零票
        } else if ("Zerotive".equals(fillInBillType) && totalAmount.compareTo(BigDecimal.ZERO) != 0) {
            tipMsg = ResManager.loadKDString("账单合计金额为0时，回填的发票总金额必须为0",
                    "SimFillInInvoicePlugin_20", "imc-sim-webapi");
        }
        //返回提示信息
        return tipMsg;
    }

    /**
     * 取消回填发票处理
     */
    private void cancelFillInInvoiceMethod() {
        //获取发票账单分录
        DynamicObjectCollection billCenterCollection = this.getView().getModel().getEntryEntity("bill_entryentity");
        // Each bill row reverses its own fill_in_amount on the stored bill, resets fill_in_status
        // to "0", empties the bill's invoice rows and deletes one fill-in log for it.
        if (billCenterCollection != null && !billCenterCollection.isEmpty()) {
            //获取到传递过来的值
            Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            //获取到单据的类型
            String fillInBillType = (String) customParams.get("fillInBillType");
            // Service objects are created once and reused for every bill in the loop.
            BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
            BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
            //循环账单分录信息的处理
            for (DynamicObject dynamicObject : billCenterCollection) {
                //获取当前分录的系统来源
                String systemCode = dynamicObject.getString("system_code");
                //获取账单号码
                String billNo = dynamicObject.getString("bill_no");
                //获取当前账单回填的金额
                BigDecimal fillInAmount = dynamicObject.getBigDecimal("fill_in_amount");
                //加载原单数据
                DynamicObject billCenterObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno",
                        billNo, systemCode);
                // A bill that cannot be found is passed over without any status change or log
                // deletion.
                if (billCenterObject != null) {
                    //如果是正票的单据
                    if ("Positive".equals(fillInBillType)) {
                        // fill_in_amount here is the value restored from the log, so the amount
                        // taken off equals the amount added at confirm time.
                        this.dealUpdateBillCenterHeaderByPositive(billCenterObject,fillInAmount);
                    //如果是负票的单据
                    } else if ("Negative".equals(fillInBillType)) {
                        this.dealUpdateBillCenterHeaderByNegative(billCenterObject,fillInAmount);
                    } else {
                        // 开票状态置为初始
                        billCenterObject.set("invoice_status", "0");
                    }
                    //当前账单的是否回填发票置为0
                    billCenterObject.set("fill_in_status", "0");
                    //获取到票据的分录数据
                    DynamicObjectCollection invoiceItemCollection = billCenterObject.getDynamicObjectCollection("invoice");
                    // Clears all invoice rows of the bill, not only those added by this fill-in.
                    if (!invoiceItemCollection.isEmpty()) {
                        //清空分录数据
                        invoiceItemCollection.clear();
                    }
                    // The bill is saved before the log is deleted, so the log lookup below uses
                    // only the filter values, not the saved bill.
                    ImcSaveServiceHelper.save(billCenterObject);
                    // 取消回填的时候删除对应的回填日志
                    QFilter qFilter = new QFilter("system_code", "=", systemCode)
                            .and("billno", "like", billNo)
                            .and("operate_type", "=", BillCenterLogEnum.INVOICE_FILL_IN_OP_TYPE.getBillStatus());
                    // Only one matching log is loaded per bill, so a single log row is deleted
                    // even if several match.
                    DynamicObject billLogObject = billCenterInvoiceLogService.dealLoadInvoiceLogByCondition(qFilter);
                    if (billLogObject != null) {
                        //主键id
                        QFilter pkFilter = new QFilter("id", "=", billLogObject.getPkValue());
                        // The log is deleted by primary key so only the row found above is
                        // removed.
                        DeleteServiceHelper.delete("sim_bill_log", pkFilter.toArray());
                    }
                }
            }
        } else {
            // Unlike the confirm path this only notifies; the caller then still returns data to
            // the parent and closes the dialog.
            String errorMsg = ResManager.loadKDString("账单区域的分录数据为空，不能操作取消回填",
                    "SimFillInInvoicePlugin_19", "imc-sim-webapi");
            this.getView().showErrorNotification(errorMsg);
        }
    }

    /**
     * 回填的单据类型为负的取消回填操作
     * @param billCenterObject 主对象的数据
     * @param fillInAmount 回填当前单据的金额
     */
    private void dealUpdateBillCenterHeaderByNegative(DynamicObject billCenterObject, BigDecimal fillInAmount) {
        //获取本次可开票的金额
        BigDecimal canPushAmount = billCenterObject.getBigDecimal("invoicable_amount");
        //获取已开票的金额
        BigDecimal openedInvoiceAmount = billCenterObject.getBigDecimal("invoice_amount");
        //减去需要取消的金额
        openedInvoiceAmount = openedInvoiceAmount.subtract(fillInAmount);
        //原单单据已开票的总金额(考虑了反冲的负数问题)
        billCenterObject.set("invoice_amount", openedInvoiceAmount);
        //原单单据的剩余可开票的金额
        BigDecimal remainAmount = canPushAmount.subtract(openedInvoiceAmount);
        // Negative amounts reversed: invoicable -1000, invoiced -1000 and fill -400 give invoiced
        // -600 and remain -400; since -600 > -1000 the status becomes "2". With a fill of -1000
        // invoiced becomes 0, which is also > -1000, so the inner check then sets "0".
        billCenterObject.set("remain_amount",remainAmount);
        //如果已开票的金额大于可开票的金额，开票状态置为部分开票（为0时置为初始）
        if (openedInvoiceAmount.compareTo(canPushAmount) > 0) {
            // 开票状态为2 部分开票
            billCenterObject.set("invoice_status", "2");
            // Zero is above any negative invoicable amount, so this inner check is the only place
            // a fully reversed negative bill returns to "0".
            if (openedInvoiceAmount.compareTo(BigDecimal.ZERO) == 0) {
                //开票状态为初始状态
                billCenterObject.set("invoice_status", "0");
            }
        //如果已开票金额小于等于可开票金额，开票状态置为已开票
        } else if (openedInvoiceAmount.compareTo(canPushAmount) <= 0) {
            // 开票状态为1 已开票
            billCenterObject.set("invoice_status", "1");
        }
    }

    /**
     * 回填的单据类型为正的取消回填操作
     * @param billCenterObject 主对象的数据
     * @param fillInAmount 回填当前单据的金额
     */
    private void dealUpdateBillCenterHeaderByPositive(DynamicObject billCenterObject, BigDecimal fillInAmount) {
        //获取本次可开票的金额
        BigDecimal canPushAmount = billCenterObject.getBigDecimal("invoicable_amount");
        //获取已开票的金额
        BigDecimal openedInvoiceAmount = billCenterObject.getBigDecimal("invoice_amount");
        //原单单据部分取消的金额
        openedInvoiceAmount = openedInvoiceAmount.subtract(fillInAmount);
        //原单单据已开票的总金额(考虑了反冲的负数问题)
        billCenterObject.set("invoice_amount", openedInvoiceAmount);
        //原单单据的剩余可开票的金额
        BigDecimal remainAmount = canPushAmount.subtract(openedInvoiceAmount);
        // Positive reversal: invoicable 1000, invoiced 1000 and fill 400 give invoiced 600 and
        // remain 400; 600 < 1000 makes the status "2". A fill of 1000 gives 0, which is also <
        // 1000, so the inner check sets "0".
        billCenterObject.set("remain_amount",remainAmount);
        //如果已开票的金额小于可开票的金额，开票状态置为部分开票（为0时置为初始）
        if (openedInvoiceAmount.compareTo(canPushAmount) < 0) {
            // 开票状态为2 部分开票
            billCenterObject.set("invoice_status", "2");
            // Only reached when invoiced is below invoicable, which includes 0 for a positive
            // invoicable amount.
            if (openedInvoiceAmount.compareTo(BigDecimal.ZERO) == 0) {
                //开票状态为初始状态
                billCenterObject.set("invoice_status", "0");
            }
        //如果已开票金额大于等于可开票金额，开票状态置为已开票
        } else if (openedInvoiceAmount.compareTo(canPushAmount) >= 0) {
            // 开票状态为1 已开票
            billCenterObject.set("invoice_status", "1");
        }
    }

    /**
     * 校验当前回填的金额是否合理，不合理时抛出异常
     * @param editIndex 编辑时候行数
     * @param errorMsg 发票分录为空时的提示信息，为空时使用默认提示
     */
    private void checkFillInAmount(int editIndex, String errorMsg) {
        //获取当前发票的分录数据信息
        DynamicObjectCollection invoiceItemCollection = this.getView().getModel().getEntryEntity("invoice_entryentity");
        // Per-row limit is bill_total_amount - opened_amount. Positive with total 1000 and opened
        // 300 allows 0 < fill <= 700: 700 passes, 0 gives message _10 and 701 gives _11. Negative
        // with total -1000 and opened -300 allows -700 <= fill < 0.
        if (invoiceItemCollection != null && !invoiceItemCollection.isEmpty()) {
            //回填本次填写的金额
            BigDecimal fillInAmount = (BigDecimal) this.getView().getModel().getValue("fill_in_amount", editIndex);
            //账单的合计金额
            BigDecimal totalAmount = (BigDecimal) this.getView().getModel().getValue("bill_total_amount", editIndex);
            //账单已开票的合计金额
            BigDecimal openedAmount = (BigDecimal) this.getView().getModel().getValue("opened_amount", editIndex);
            //可以比较的最大金额
            BigDecimal comparedAmount = totalAmount.subtract(openedAmount);
            //回填账单数据提示
            String tipMsg = null;
            //获取到传递过来的值
            Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            //获取到单据的类型
            String fillInBillType = (String) customParams.get("fillInBillType");
            //如果是正票
            if ("Positive".equals(fillInBillType)) {
                // Zero is rejected for positive bills, so each positive bill row must carry part
                // of the invoice total.
                if (fillInAmount.compareTo(BigDecimal.ZERO) <= 0) {
                    tipMsg = String.format(ResManager.loadKDString("第%s行账单的回填金额不合理，请检查后重新填写。具体规则：0<单行回填金额<=（账单总金额-已开票金额）", "SimFillInInvoicePlugin_10",
                            "imc-sim-webapi"), editIndex+1);
                } else if (fillInAmount.compareTo(comparedAmount) > 0) {
                    tipMsg = String.format(ResManager.loadKDString("第%s行账单的回填金额不合理，请检查后重新填写。具体规则：0<单行回填金额<=（账单总金额-已开票金额）", "SimFillInInvoicePlugin_11",
                            "imc-sim-webapi"), editIndex+1);
                }
            //如果是负票
            } else if ("Negative".equals(fillInBillType )){
                // Zero is rejected for negative bills too, mirroring the positive rule.
                if (fillInAmount.compareTo(BigDecimal.ZERO) >= 0) {
                    tipMsg = String.format(ResManager.loadKDString("第%s行账单的回填金额不合理，请检查后重新填写。具体规则：0>单行回填金额>=（账单总金额-已开票金额）", "SimFillInInvoicePlugin_12",
                            "imc-sim-webapi"), editIndex+1);
                } else if (fillInAmount.compareTo(comparedAmount) < 0) {
                    tipMsg = String.format(ResManager.loadKDString("第%s行账单的回填金额不合理，请检查后重新填写。具体规则：0>单行回填金额>=（账单总金额-已开票金额）", "SimFillInInvoicePlugin_13",
                            "imc-sim-webapi"), editIndex+1);
                }
            }
            // Zero-type bills fall through both branches with tipMsg still null, so no per-row
            // limit applies to them.
            if (StringUtils.isNotBlank(tipMsg)) {
                throw new KDBizException(tipMsg);
            }
        } else {
            //如果前面的错误信息为空，默认使用下面的提示信息
            if (StringUtils.isBlank(errorMsg)){
                // With no invoice rows this only notifies instead of throwing, so from
                // propertyChanged the edited amount remains in the field.
                errorMsg = ResManager.loadKDString("发票区域的分录数据为空，本次回填金额不允许","SimFillInInvoicePlugin_14",
                        "imc-sim-webapi");
            }
            //提示信息
            this.getView().showErrorNotification(errorMsg);
        }
    }

    /**
     * 自动填写发票相关的金额（通过发票号码和发票代码找操作）
     * @param editIndex 行索引
     * @param name 点击的字段的名称
     */
    private void autoWriteAmount(int editIndex, String name) {
        //发票代码
        String invoiceCode = (String) this.getView().getModel().getValue("invoicecode", editIndex);
        //发票号码
        String invoiceNo = (String) this.getView().getModel().getValue("invoiceno", editIndex);
        //发票类型
        String invoiceType = (String) this.getView().getModel().getValue("invoicetype", editIndex);
        //开票时间先设为可编辑
        this.getView().setEnable(Boolean.TRUE, editIndex, "issuetime");
        // 发票对象
        DynamicObject invoiceObject = null;
        // 数电票的处理
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            // 校验发票号码
            if(this.checkInvoiceNo(name, invoiceNo)) {
                // Stops before any lookup when the changed field is the number and it fails the
                // all-electric format check; issuetime has already been made editable above.
                return;
            }
            //获取发票数据
            QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
            // 如果是数电票，通过发票号码来查询系统发票数据
            invoiceObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", false),
                    filter.toArray());
        } else {
            // 非数电票的时候，发票代码和号码都填写后拉取一次系统内的发票数据
            if (StringUtils.isNotBlank(invoiceCode) && StringUtils.isNotBlank(invoiceNo)) {
                // 校验发票号码和发票代码
                if (this.checkInvoiceCodeAndNo(name, invoiceCode, invoiceNo, invoiceType)) {
                    // For other types the lookup waits until both code and number are non-blank,
                    // and stops when the changed field fails its format check.
                    return;
                }
                // The pair of code and number is the lookup key; the type is not part of the
                // filter.
                QFilter filter = new QFilter("invoicecode", "=", invoiceCode)
                        .and("invoiceno", "=", invoiceNo);
                // 通过发票代码和发票号码来查询系统发票数据
                invoiceObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", false),
                        filter.toArray());
            }
        }
        // Runs even when no lookup happened, such as a code entered before its number. The row
        // being edited holds the number itself, so dealCheckInvoiceIsExist reports a duplicate
        // only for a second row with the same number.
        boolean flag = this.dealCheckInvoiceIsExist(invoiceNo);
        if (flag) {
            String errorMsg = String.format(ResManager.loadKDString("当前发票号码:%s，重复添加发票分录数据", "SimFillInInvoicePlugin_9",
                    "imc-sim-webapi"), invoiceNo);
            this.getView().showErrorNotification(errorMsg);
            return;
        }
        //发票不为空的时候自动赋值相关的数据
        if(invoiceObject != null) {
            //发票类型
            this.getModel().setValue("invoicetype", invoiceObject.getString("invoicetype"), editIndex);
            this.getView().setEnable(Boolean.FALSE, editIndex, "invoicetype");
            //开票时间
            this.getModel().setValue("issuetime", invoiceObject.getString("issuetime"), editIndex);
            this.getView().setEnable(Boolean.FALSE, editIndex, "issuetime");
            //发票金额(不含税)
            this.getModel().setValue("invoiceamount", this.trimEndZero(invoiceObject.get("invoiceamount")), editIndex);
            this.getView().setEnable(Boolean.FALSE, editIndex, "invoiceamount");
            //税额
            this.getModel().setValue("totaltax", this.trimEndZero(invoiceObject.get("totaltax")), editIndex);
            this.getView().setEnable(Boolean.FALSE, editIndex, "totaltax");
            //价税合计
            this.getModel().setValue("totalamount", this.trimEndZero(invoiceObject.get("totalamount")), editIndex);
            this.getView().setEnable(Boolean.FALSE, editIndex, "totalamount");
            //发票号码和发票代码设为不可编辑状态
            this.getView().setEnable(Boolean.FALSE, editIndex, "invoiceno");
            // After a match every field of the row is locked, so the only way to change it is to
            // delete the row.
            this.getView().setEnable(Boolean.FALSE, editIndex, "invoicecode");
        //系统中未找到发票的情况，校验号码后计算合计金额
        } else {
            //获取不允许回填的发票号码的列表
            Set<String> invoiceNoSet = this.getNotUsedInvoiceNoList(editIndex);
            if (!invoiceNoSet.isEmpty() && invoiceNoSet.contains(invoiceNo)) {
                String errorMsg = String.format(ResManager.loadKDString("当前发票号码：%s不可回填，原因：跟账单有关联的发票，不允许再次回填到账单。",
                        "SimFillInInvoicePlugin_21", "imc-sim-webapi"), invoiceNo);
                throw new KDBizException(errorMsg);
            }
            // Unknown invoices are filled by hand, so the total is computed from the typed amount
            // and tax.
            setTotalAmountMethod(editIndex);
        }
    }

    /**
     * 设置合计金额的逻辑
     * @param editIndex 行索引
     */
    private void setTotalAmountMethod(int editIndex) {
        //发票代码
        String invoiceCode = (String) this.getView().getModel().getValue("invoicecode", editIndex);
        //发票号码
        String invoiceNo = (String) this.getView().getModel().getValue("invoiceno", editIndex);
        // 发票类型
        String invoiceType = (String) this.getView().getModel().getValue("invoicetype", editIndex);
        // 开票日期
        Date issueTime = (Date) this.getModel().getValue("issuetime", editIndex);
        // 不含税金额
        BigDecimal invoiceAmount = (BigDecimal) this.getModel().getValue("invoiceamount", editIndex);
        // 税额
        BigDecimal totalTax = (BigDecimal) this.getModel().getValue("totaltax", editIndex);
        //如果是数电票类型，没有发票代码
        if (InvoiceUtils.isAllEInvoice(invoiceType)){
            // All-electric invoices have no code, so a fixed non-blank text is put in the local
            // variable only, letting the six-field check below pass; the code field is also locked
            // for this row.
            invoiceCode = "发票代码";
            this.getView().setEnable(Boolean.FALSE, editIndex, "invoicecode");
        } else {
            this.getView().setEnable(Boolean.TRUE, editIndex, "invoicecode");
        }
        //判断以上的六个字段是否都是非空的
        boolean flag = true;
        // Any null or blank value among the six leaves totalamount unchanged; with amount 100.00
        // and tax 13.00 the total becomes 113.00.
        Object[] objectArray = new Object[]{invoiceType, invoiceCode, invoiceNo, issueTime, invoiceAmount, totalTax};
        for (Object object : objectArray) {
            if (StringUtils.isBlank(object)) {
                flag = false;
                break;
            }
        }
        if (flag) {
            //合计金额
            this.getModel().setValue("totalamount", invoiceAmount.add(totalTax), editIndex);
        }
    }

    /**
     * 将重复的发票逻辑处理
     * @param invoiceNo 发票号码
     * @return 是否重复
     */
    private boolean dealCheckInvoiceIsExist(String invoiceNo) {
        //重复次数
        int count = 0;
        //获取当前发票的分录数据信息
        DynamicObjectCollection invoiceItemCollection = this.getView().getModel().getEntryEntity("invoice_entryentity");
        // The current row itself holds the number, so one match is normal and the result is true
        // only from two matches upward; a blank number never matches and gives false.
        for (DynamicObject invoiceItem : invoiceItemCollection) {
            if (StringUtils.isNotBlank(invoiceNo) && invoiceNo.equals(invoiceItem.getString("invoiceno"))) {
                count++;
            }
        }
        return count > 1;
    }

    /**
     * 去除BigDecimal类型小数点后面的0
     * @param num 数
     * @return 去零后的字符串，为空时返回空串
     */
    private String trimEndZero(Object num) {
        // Null or empty input yields an empty string rather than throwing.
        if (null == num || StringUtils.isEmpty(num.toString())) {
            return "";
        }
        // stripTrailingZeros can switch to exponent form (1200.00 becomes 1.2E+3), which
        // toPlainString turns back into "1200".
        BigDecimal result = new BigDecimal(num.toString()).stripTrailingZeros();
        return result.toPlainString();
    }

    /**
     * 校验数电票号码
     */
    private boolean checkInvoiceNo(String name, String invoiceNo) {
        // Only a change to the number field is validated; a true result tells the caller to stop
        // without a lookup.
        if ("invoiceno".equals(name) && !RegexUtil.isAllElectricInvoiceNo(invoiceNo)) {
            this.getView().showTipNotification(ResManager.loadKDString("数电票号码只允许输入20位数字", "SimFillInInvoicePlugin_2", "imc-sim-webapi"));
            return true;
        }
        return false;
    }

    /**
     * 校验发票代码号码
     */
    private boolean checkInvoiceCodeAndNo(String name, String invoiceCode, String invoiceNo, String invoiceType) {
        // A bad number is reported only when the number field changed, and a bad code only when
        // the code field changed. Types outside the four listed values get no code format check,
        // and a true result stops the caller.
        if ("invoiceno".equals(name) && !RegexUtil.isInvoiceNo(invoiceNo)) {
            this.getView().showTipNotification(ResManager.loadKDString("发票号码只允许输入8位数字", "SimFillInInvoicePlugin_3", "imc-sim-webapi"));
            return true;
        }
        if ("invoicecode".equals(name)) {
            // 特殊处理电票发票代码
            if (("028".equals(invoiceType) || "026".equals(invoiceType))
                    && !RegexUtil.isEtcInvoiceCode(invoiceCode)) {
                this.getView().showTipNotification(ResManager.loadKDString("电票发票号码只允许输入12位数字", "SimFillInInvoicePlugin_4", "imc-sim-webapi"));
                return true;
                // 特殊处理纸票发票代码
            } else if (("004".equals(invoiceType) || "007".equals(invoiceType))
                    && !RegexUtil.isPaperInvoiceCode(invoiceCode)) {
                this.getView().showTipNotification(ResManager.loadKDString("纸票发票号码只允许输入10位数字", "SimFillInInvoicePlugin_5", "imc-sim-webapi"));
                return true;
            }
        }
        return false;
    }

    /**
     * 发票号码或发票代码的点击事件
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt) {
        // The base handling runs first; only the two invoice fields open the picker.
        super.click(evt);
        Control control = (Control)evt.getSource();
        //获取到控件的唯一标识
        String key = control.getKey();
        //如果点击的是发票号码或者发票代码
        if ("invoiceno".equals(key) || "invoicecode".equals(key)) {
            this.openVatInvoiceListView();
        }
    }

    /**
     * 打开可选择的发票列表
     */
    private void openVatInvoiceListView() {
        //第一步，首选获取到当前组织，通过组织过滤发票的数据
        QFilter qFilter1 = new QFilter("orgid", "=", this.getOrgId());
        //第二步，发票状态为初始
        qFilter1.and("invoicestatus", "=", "0");
        // 第三步，发票类型
        String invoiceType = (String) this.getModel().getValue("invoicetype");
        //发票类型不为空，过滤合法的
        if (StringUtils.isNotBlank(invoiceType)) {
            //如果是普票类型
            if (InvoiceUtils.isNormalInvoice(invoiceType)) {
                // The list is narrowed to the invoice family of the type already on the row; a
                // blank type adds no type filter at all.
                qFilter1.and("invoicetype", "in", InvoiceUtils.getNormalInvoiceType());
            //如果是专票类型
            } else if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
                qFilter1.and("invoicetype", "in", InvoiceUtils.getSpecialInvoiceType());
            //如果是数电票类型
            } else if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                qFilter1.and("invoicetype", "in", InvoiceUtils.getAllEInvoiceType());
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("不支持的发票类型, 请手工输入", "OriginalBillAddRelateInvoicesPlugin_17", "imc-sim-formplugin"));
                // A type outside the normal, special and all-electric families opens no list, so
                // the user must type the invoice in.
                return;
            }
        }
        //第四步，排除不允许回填的发票号码
        QFilter qFilter = buildQFilterConditionMethod(qFilter1);
        //打开发票列表
        ViewUtil.openListPage(this, qFilter, "sim_vatinvoice", "invoicechoose", true, true, null);
    }

    /**
     * 并行获取不允许回填的发票号码
     * @param editIndex 编辑时候发票分录行数的索引
     * @return 不允许回填的发票号码
     */
    private Set<String> getFilterInvoiceNoList(int editIndex) {
        //不允许回填的发票号码列表
        Set<String> invoiceNoSet = new HashSet<>(16);
        // The numbers of all other invoice rows are collected first, then three database queries
        // run concurrently on the shared executor. Any exception is logged and the set gathered up
        // to that point is returned.
        try {
            //获取当前发票的分录数据信息
            DynamicObjectCollection dynamicObjectCollection = this.getModel()
                    .getEntryEntity("invoice_entryentity");
            //循环当前单据中发票分录的发票号码
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                // Form rows are added without a blank check, so an empty number from another row
                // can enter the set.
                DynamicObject invoiceObject = dynamicObjectCollection.get(i);
                String invoiceNo = invoiceObject.getString("invoiceno");
                //如果不是当前行的
                if (editIndex != i) {
                    invoiceNoSet.add(invoiceNo);
                }
            }
            //1. 账单关联发票的发票号码
            CompletableFuture<Set<String>> getAddRelationFeature = CompletableFuture.supplyAsync(()-> {
                //创建一个set集合
                Set<String> getAddRelationSet = new HashSet<>(16);
                //查询的字段
                String selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_bill_add_invoice", false);
                //创建一个过滤的条件[最近两个月和未作废的状态]
                QFilter relateQFilter = new QFilter("createtime", ">=", DateUtils.addMonth(new Date(), -2))
                        .and(BillHelper.notCancelFilter());
                //从数据库中加载数据
                DynamicObject[] billRelateInvoices = BusinessDataServiceHelper.load("sim_bill_add_invoice",
                        selectProperties,
                        relateQFilter.toArray());
                //集合中存储数据集
                for (DynamicObject dynamicObject : billRelateInvoices) {
                    // Relations created in the last two months and not cancelled contribute their
                    // numbers.
                    String invoiceNo1 = dynamicObject.getString("invoiceno");
                    if (StringUtils.isNotBlank(invoiceNo1)) {
                        //存入到set集合中
                        getAddRelationSet.add(invoiceNo1);
                    }
                }
                return getAddRelationSet;
            }, executor);
            //2. 已开票状态的账单的发票号码
            CompletableFuture<Set<String>> getBillCenterFeature = CompletableFuture.supplyAsync(()-> {
                //创建一个set集合
                Set<String> getBillCenterSet = new HashSet<>(16);
                //查询的字段
                String selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_isomerism_bill_data", true);
                //创建一个过滤的条件
                QFilter giftFilter = new QFilter("invoice_status", "=", "1");
                //从数据库中加载数据
                DynamicObject[] billCenterObjects = BusinessDataServiceHelper.load("sim_isomerism_bill_data",
                        selectProperties, giftFilter.toArray());
                //集合中存储数据集
                for (DynamicObject dynamicObject1 : billCenterObjects) {
                    //需要首先进行过滤以下已回填发票或者成功建原的数据
                    boolean flag = this.dealCheckNoFillBillDataMethod(dynamicObject1);
                    // Only bills with invoice_status "1" that dealCheckNoFillBillDataMethod also
                    // marks as filled, reversed or converted contribute their invoice numbers.
                    if (flag) {
                        //获取到分录的数据
                        DynamicObjectCollection invoiceObjectCollection = dynamicObject1
                                .getDynamicObjectCollection("invoice");
                        for (Iterator iterator = invoiceObjectCollection.iterator(); iterator.hasNext();) {
                            DynamicObject invoiceObject1 = (DynamicObject)iterator.next();
                            String invoiceNo1 = invoiceObject1.getString("invoiceno");
                            if (StringUtils.isNotBlank(invoiceNo1)) {
                                //存入到set集合中
                                getBillCenterSet.add(invoiceNo1);
                            }
                        }
                    }
                }
                return getBillCenterSet;
            }, executor);
            //3. 原单中的发票号码
            CompletableFuture<Set<String>> getOriginalFeature = CompletableFuture.supplyAsync(()-> {
                //创建一个set集合
                Set<String> getOriginalSet = new HashSet<>(16);
                //查询的字段
                String selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true);
                // Original bills with validstate "2" and billsource "6" or "1" contribute their
                // numbers.
                List<String> billSourceList = new ArrayList<>(10);
                billSourceList.add("6");
                billSourceList.add("1");
                //创建一个过滤的条件
                QFilter originalFilter = new QFilter("validstate", "=", "2")
                        .and("billsource", "in", billSourceList);
                DynamicObject[] originalBillObjects = BusinessDataServiceHelper.load("sim_original_bill",
                        selectProperties, originalFilter.toArray());
                for (DynamicObject originalBill : originalBillObjects) {
                    String invoiceNo1 = originalBill.getString("invoiceno");
                    if (StringUtils.isNotBlank(invoiceNo1)) {
                        //存入到set集合中
                        getOriginalSet.add(invoiceNo1);
                    }
                }
                return getOriginalSet;
            }, executor);
            // join waits for all three tasks, so the get calls below return at once; if a task
            // failed, join throws and the catch below handles it.
            CompletableFuture.allOf(getAddRelationFeature, getBillCenterFeature, getOriginalFeature).join();
            invoiceNoSet.addAll(getAddRelationFeature.get());
            invoiceNoSet.addAll(getBillCenterFeature.get());
            invoiceNoSet.addAll(getOriginalFeature.get());
        } catch (Exception e) {
            // Only the message is logged, and the caller receives the partly filled set.
            LOGGER.error("获取过滤不符合条件的发票数据出现异常:{}", e.getMessage());
        }
        return invoiceNoSet;
    }

    /**
     * 发票号码不可选择的列表
     * @param editIndex 编辑时候发票分录行数的索引
     * @return 不允许回填的发票号码
     */
    private Set<String> getNotUsedInvoiceNoList(int editIndex) {
        //不允许回填的发票号码列表
        Set<String> invoiceNoSet = new HashSet<>(16);
        //获取当前发票的分录数据信息
        DynamicObjectCollection dynamicObjectCollection = this.getModel()
                .getEntryEntity("invoice_entryentity");
        //循环当前单据中发票分录的发票号码
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            // An index of -1 keeps every row, which is how the picker filter excludes numbers
            // already in the form.
            DynamicObject invoiceObject = dynamicObjectCollection.get(i);
            String invoiceNo = invoiceObject.getString("invoiceno");
            //如果不是当前行的
            if (editIndex != i) {
                invoiceNoSet.add(invoiceNo);
            }
        }
        //1. 账单关联发票的发票号码
        //查询的字段
        String selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_bill_add_invoice", false);
        //创建一个过滤的条件[最近两个月和未作废的状态]
        QFilter relateQFilter = new QFilter("createtime", ">=", DateUtils.addMonth(new Date(), -2))
                .and(BillHelper.notCancelFilter());
        //从数据库中加载数据
        DynamicObject[] billRelateInvoices = BusinessDataServiceHelper.load("sim_bill_add_invoice",
                selectProperties,
                relateQFilter.toArray());
        //集合中存储数据集
        for (DynamicObject dynamicObject : billRelateInvoices) {
            // Same two-month, not-cancelled window as the concurrent version.
            String invoiceNo = dynamicObject.getString("invoiceno");
            if (StringUtils.isNotBlank(invoiceNo)) {
                //存入到set集合中
                invoiceNoSet.add(invoiceNo);
            }
        }
        //2. 发票分录有发票号码的账单中的发票号码
        //查询的字段
        selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_isomerism_bill_data", true);
        //创建一个过滤的条件
        String invoiceNoParam = "invoice.invoiceno";
        // Unlike getFilterInvoiceNoList, bills are selected by having any non-empty invoice number
        // rather than by invoice_status; the loop below still filters them with
        // dealCheckNoFillBillDataMethod, which runs a tracker lookup and a load for each bill.
        QFilter billCenterFilter = new QFilter(invoiceNoParam, "!=", "");
        //从数据库中加载数据
        DynamicObject[] billCenterObjects = BusinessDataServiceHelper.load("sim_isomerism_bill_data",
                selectProperties, billCenterFilter.toArray());
        //集合中存储数据集
        for (DynamicObject dynamicObject1 : billCenterObjects) {
            //需要首先进行过滤以下已回填发票或者成功建原的数据
            boolean flag = this.dealCheckNoFillBillDataMethod(dynamicObject1);
            if (flag) {
                //获取到分录的数据
                DynamicObjectCollection invoiceObjectCollection = dynamicObject1
                        .getDynamicObjectCollection("invoice");
                for (DynamicObject invoiceObject : invoiceObjectCollection) {
                    String invoiceNo = invoiceObject.getString("invoiceno");
                    if (StringUtils.isNotBlank(invoiceNo)) {
                        //存入到set集合中
                        invoiceNoSet.add(invoiceNo);
                    }
                }
            }
        }
        //3. 原单中的发票号码
        //查询的字段
        selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true);
        // Same billsource values and validstate filter as the concurrent version.
        List<String> billSourceList = new ArrayList<>(10);
        billSourceList.add("6");
        billSourceList.add("1");
        //创建一个过滤的条件
        QFilter originalFilter = new QFilter("validstate", "=", "2")
                .and("billsource", "in", billSourceList);
        DynamicObject[] originalBillObjects = BusinessDataServiceHelper.load("sim_original_bill",
                selectProperties, originalFilter.toArray());
        for (DynamicObject originalBill : originalBillObjects) {
            String invoiceNo = originalBill.getString("invoiceno");
            if (StringUtils.isNotBlank(invoiceNo)) {
                //存入到set集合中
                invoiceNoSet.add(invoiceNo);
            }
        }
        // The set mixes form numbers and database numbers; callers test membership with contains.
        return invoiceNoSet;
    }

    /**
     * 在发票查询条件中排除不允许回填的发票号码
     * @param qFilter 原查询条件
     * @return 查询条件
     */
    private QFilter buildQFilterConditionMethod(QFilter qFilter) {
        //获取不允许回填的发票号码的列表
        Set<String> invoiceNoSet = this.getNotUsedInvoiceNoList(-1);
        // -1 means no row is excluded, so every number already in the form is also kept out of the
        // picker, and setChooseInvoiceForEditByInvoice cannot add a second row for it.
        if (!invoiceNoSet.isEmpty()) {
            qFilter = qFilter.and("invoiceno", "not in", invoiceNoSet);
        }
        return qFilter;
    }

    /**
     * 需要校验是否已经回填发票或者有建原单的数据进行过滤(只有存在就中断所有的处理逻辑返回一个校验结果)
     * @param dynamicObject 账单数据
     * @return true 判断为重复不回填 false 不重复，不过滤的数据
     */
    private boolean dealCheckNoFillBillDataMethod(DynamicObject dynamicObject) {
        // 获取当前是否已做过回填发票
        String fillInStatus = dynamicObject.getString("fill_in_status");
        //如果是回填发票中的
        if ("1".equals(fillInStatus)) {
            // Returns true as soon as one reason applies; the checks below cost more, with the
            // last one calling the tracker service and loading records.
            return true;
        }
        // 获取当前是否有作蓝冲单的操作
        String giftStatus = dynamicObject.getString("giftstatus");
        String giftNo = dynamicObject.getString("giftbillno");
        // A reversal counts only when a reversal bill number exists and giftstatus is "2".
        if (StringUtils.isNotBlank(giftNo) && "2".equals(giftStatus)) {
            return true;
        }
        //判断是否有下游单据
        Long billCenterId = dynamicObject.getLong("id");
        Long[] longIds = {billCenterId};
        // Looks up downstream bills of this bill; only targets of type sim_original_bill are
        // loaded and decide the result.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper
                .findTargetBills("sim_isomerism_bill_data", longIds);
        //如果存在关联的数据
        if (targetBills != null && targetBills.size() > 0) {
            //获取到原单的主键Id
            HashSet<Long> hashSet = targetBills.get("sim_original_bill");
            // The set of original-bill ids is loaded so that only records that still exist count
            // as a conversion.
            ArrayList<Long> billDds = new ArrayList<>(hashSet);
            DynamicObject[] orginalBillList = BusinessDataServiceHelper.load(billDds.toArray(), EntityMetadataCache
                    .getDataEntityType("sim_original_bill"));
            //如果存在关联的数据，不进行回填发票
            if (orginalBillList != null && orginalBillList.length > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取当前录入原始单据的机构
     * @return 机构
     */
    private long getOrgId() {
        // The orgId custom parameter, when present, overrides the context's org; it must be passed
        // as a Long because of the cast below.
        Long orgId = RequestContext.get().getOrgId();
        //获取传递过来的机构
        Map<String, Object> customParamsMap = this.getView().getFormShowParameter().getCustomParams();
        if (customParamsMap.containsKey("orgId")) {
            orgId = (Long)customParamsMap.get("orgId");
        }
        return orgId;
    }

    /**
     * 弹窗返回数据事件
     * @param closedCallBackEvent 回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The base handling runs first; only the "invoicechoose" action set by
        // openVatInvoiceListView is handled here.
        super.closedCallBack(closedCallBackEvent);
        //获取回调事件
        String actionId = closedCallBackEvent.getActionId();
        //返回数据
        Object returnData = closedCallBackEvent.getReturnData();
        //发票列表选中数据返回事件
        if ("invoicechoose".equals(actionId)) {
            // A closed picker without a selection returns null and leaves the invoice rows
            // untouched.
            if (null == returnData) {
                String errorMsg = ResManager.loadKDString("所选择的发票数据为空！","SimFillInInvoicePlugin_6",
                        "imc-sim-webapi");
                this.getView().showErrorNotification(errorMsg);
                return;
            }
            ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) returnData;
            // The cast above never yields null from a non-null value, so this repeats the earlier
            // guard.
            if (null == selectedRowCollection) {
                String errorMsg = ResManager.loadKDString("所选择的发票数据为空！","SimFillInInvoicePlugin_6",
                        "imc-sim-webapi");
                this.getView().showErrorNotification(errorMsg);
                return;
            }
            //查询选中的发票数据
            QFilter invoiceFilter = new QFilter("id", "in", selectedRowCollection.getPrimaryKeyValues());
            //从数据库加载数据
            DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice",
                            false),
                    invoiceFilter.toArray());
            // Selected ids that no longer match any invoice leave the collection empty, which is
            // reported the same way as no selection.
            if (null == invoiceCollection || invoiceCollection.isEmpty()) {
                String errorMsg = ResManager.loadKDString("所选择的发票数据为空！","SimFillInInvoicePlugin_6",
                        "imc-sim-webapi");
                this.getView().showErrorNotification(errorMsg);
                return;
            }
            //根据选中的发票数据进行分录的赋值金额
            setChooseInvoiceForEditByInvoice(invoiceCollection);
        }
    }

    /**
     * 开票列表选择之后赋值到发票分录的数据
     * @param invoiceCollection 选中的发票数据
     */
    private void setChooseInvoiceForEditByInvoice(DynamicObjectCollection invoiceCollection) {
        //获取当前发票的分录数据信息
        DynamicObjectCollection dynamicObjectCollection = this.getModel()
                .getEntryEntity("invoice_entryentity");
        // Blank rows are removed first so that picked invoices do not sit below rows that would
        // fail the confirm checks for a missing number.
        if (dynamicObjectCollection != null) {
            //从后往前删除没有发票号码的空行，避免删除后行号错位
            for (int i = dynamicObjectCollection.size() - 1; i >= 0; i--) {
                DynamicObject dynamicObject = dynamicObjectCollection.get(i);
                String invoiceNo = dynamicObject.getString("invoiceno");
                if (StringUtils.isBlank(invoiceNo)) {
                    this.getView().getModel().deleteEntryRow("invoice_entryentity", i);
                }
            }
        }
        //第一步，锁定视图
        this.getView().getModel().beginInit();
        // One row is appended per selected invoice, in the order returned by the query, with every
        // field locked like a looked-up row.
        for (DynamicObject invoiceObject : invoiceCollection) {
            //创建一行数据
            int row = this.getView().getModel().createNewEntryRow("invoice_entryentity");
            //发票代码
            String invoiceCode = invoiceObject.getString("invoicecode");
            //发票号码
            String invoiceNo = invoiceObject.getString("invoiceno");
            //发票类型
            this.getModel().setValue("invoicetype", invoiceObject.get("invoicetype"), row);
            this.getView().setEnable(Boolean.FALSE, row, "invoicetype");
            //发票代码
            this.getModel().setValue("invoicecode", invoiceCode, row);
            this.getView().setEnable(Boolean.FALSE, row, "invoicecode");
            //发票号码
            this.getModel().setValue("invoiceno", invoiceNo, row);
            this.getView().setEnable(Boolean.FALSE, row, "invoiceno");
            //开票日期
            this.getModel().setValue("issuetime", invoiceObject.get("issuetime"), row);
            this.getView().setEnable(Boolean.FALSE, row, "issuetime");
            //发票金额（不含税）
            this.getModel().setValue("invoiceamount", invoiceObject.get("invoiceamount"), row);
            this.getView().setEnable(Boolean.FALSE, row, "invoiceamount");
            //税额
            this.getModel().setValue("totaltax", invoiceObject.get("totaltax"), row);
            this.getView().setEnable(Boolean.FALSE, row, "totaltax");
            //合计金额
            this.getModel().setValue("totalamount", invoiceObject.get("totalamount"), row);
            this.getView().setEnable(Boolean.FALSE,row, "totalamount");
        }
        //释放视图
        this.getView().getModel().endInit();
        //更新发票分录视图
        this.getView().updateView("invoice_entryentity");
    }

}
