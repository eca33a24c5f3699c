/*
 * Copies the header fields, totals and entry rows of an invoice record into a FullDigitalEInvoice
 * print model and returns it. The total drives two derived values: its amount in Chinese capital
 * characters and, when it is negative, the red-reversal reference that buildRemark puts at the
 * head of the remark. Each row of the items entry becomes one print item, in entry order, with its
 * values copied unrounded.
 */
package kd.imc.sim.common.helper.allele;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.util.ConvertUpMoneyUtils;
import kd.imc.bdm.file.fpy.model.pdf.fedi.FullDigitalEInvoice;

/** Builds the printed content of an all-electronic invoice from a "sim_vatinvoice" object. */
public class AllEleInvoiceFileHelper {

    public static FullDigitalEInvoice createFullDigitalEInvoice(DynamicObject invoice) {
        FullDigitalEInvoice file = new FullDigitalEInvoice();
        file.setInvoiceNo(invoice.getString("invoiceno"));
        // Issue time is formatted only when it is present; otherwise the model's issue time is
        // left unset.
        if (invoice.getDate("issuetime") != null) {
            file.setIssueTime(new SimpleDateFormat("yyyy年MM月dd日").format(invoice.getDate("issuetime")));
        }
        file.setBuyerName(invoice.getString("buyername"));
        file.setBuyerTaxNo(invoice.getString("buyertaxno"));
        file.setSellerName(invoice.getString("salername"));
        file.setSellerTaxNo(invoice.getString("salertaxno"));
        file.setAmount(invoice.getBigDecimal("invoiceamount"));
        file.setTaxAmount(invoice.getBigDecimal("totaltax"));
        BigDecimal total = invoice.getBigDecimal("totalamount");
        file.setTotalAmount(total);
        // A null total is printed in capitals as zero, while the numeric total in the model stays
        // null.
        file.setTotalAmountCn(ConvertUpMoneyUtils.toChinese(String.valueOf(total == null ? BigDecimal.ZERO : total)));
        file.setDrawer(invoice.getString("drawer"));
        file.setRemark(buildRemark(invoice, total));
        for (DynamicObject row : invoice.getDynamicObjectCollection("items")) {
            FullDigitalEInvoice.Item item = new FullDigitalEInvoice.Item();
            item.name = row.getString("goodsname");
            item.specification = row.getString("specification");
            item.unit = row.getString("unit");
            item.num = row.getBigDecimal("num");
            item.price = row.getBigDecimal("unitprice");
            item.amount = row.getBigDecimal("amount");
            item.taxRate = row.getBigDecimal("taxrate");
            item.tax = row.getBigDecimal("tax");
            file.getItems().add(item);
        }
        return file;
    }

    /**
     * A red invoice starts with the blue number and the confirm bill it reverses; banks follow when
     * they are to be shown, then the invoice's own remark.
     */
    private static String buildRemark(DynamicObject invoice, BigDecimal total) {
        List<String> parts = new ArrayList<>();
        // Only a negative total that also has a blue invoice number counts as a red invoice; a
        // blank info code still prints its label, followed by nothing.
        if (total != null && total.signum() < 0 && StringUtils.isNotBlank(invoice.getString("blueinvoiceno"))) {
            parts.add(String.format("被红冲蓝字数电发票号码：%s 红字发票信息确认单编号：%s", invoice.getString("blueinvoiceno"),
                StringUtils.trimToEmpty(invoice.getString("infocode"))));
        }
        // Each bank line needs both its show flag and a non-blank bank text.
        if (invoice.getBoolean("showbuyerbank") && StringUtils.isNotBlank(invoice.getString("buyerbank"))) {
            parts.add("购方开户银行：" + invoice.getString("buyerbank") + ";");
        }
        if (invoice.getBoolean("showsalerbank") && StringUtils.isNotBlank(invoice.getString("salerbank"))) {
            parts.add("销方开户银行：" + invoice.getString("salerbank") + ";");
        }
        // Parts already in the remark are not repeated.
        String remark = StringUtils.trimToEmpty(invoice.getString("remark"));
        parts.removeIf(remark::contains);
        // The invoice's own remark always comes last; joining with spaces and then trimming drops
        // the stray space an empty remark leaves, so one bank part and no remark give just that
        // part.
        parts.add(remark);
        return String.join(" ", parts).trim();
    }
}
