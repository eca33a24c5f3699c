// Stand-in for the outside tax platform that issues invoices: no network; it checks an invoice, numbers it and answers.
package kd.imc.stub.taxplatform;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class TaxPlatform {
    private static final AtomicLong SEQ = new AtomicLong();

    private TaxPlatform() {
    }

    /**
     * Issues one invoice (invoice fields as JSON, "allele" true for all-electronic). Code "0000"
     * with invoicecode, invoiceno and issuetime on success; "9999" with msg when the seller is
     * missing or the lines do not add up to the amount and tax.
     */
    public static JSONObject issue(JSONObject invoice) {
        JSONObject answer = new JSONObject();
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        JSONArray items = invoice.getJSONArray("items");
        for (int i = 0; items != null && i < items.size(); i++) {
            amount = amount.add(items.getJSONObject(i).getBigDecimal("amount"));
            tax = tax.add(items.getJSONObject(i).getBigDecimal("tax"));
        }
        String seller = invoice.getString("salertaxno");
        if (seller == null || seller.trim().isEmpty() || items == null || items.isEmpty()
            || amount.compareTo(invoice.getBigDecimal("invoiceamount")) != 0
            || tax.compareTo(invoice.getBigDecimal("totaltax")) != 0) {
            answer.put("code", "9999");
            answer.put("msg", "发票销方税号为空或明细合计与发票金额、税额不符");
            return answer;
        }
        Date now = new Date();
        String day = new SimpleDateFormat("yyMMdd").format(now);
        long seq = SEQ.incrementAndGet();
        boolean allEle = invoice.getBooleanValue("allele");
        answer.put("code", "0000");
        answer.put("invoicecode", allEle ? "" : "0" + day + "00000");
        answer.put("invoiceno", allEle ? day + String.format("%014d", seq) : String.format("%08d", seq % 100000000L));
        answer.put("issuetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
        return answer;
    }
}
