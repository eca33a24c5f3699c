// One detail line of a negative bill sent for matching; numbers travel as text.
package kd.imc.bdm.common.dto.BillMatch;

/**
 * All six fields are strings, so a malformed price, quantity or amount passes through this bean
 * unchecked, and any parsing happens wherever the values are used.
 */
public class MatchBillDetailVo {
    private String goodsCode;
    private String goodsName;
    /**
     * spbm is held apart from goodsCode. In BillDetailVo, it is goodsCode that is saved to the
     * spbm column, so take care when copying between the two beans.
     */
    private String spbm;
    /**
     * Because the field is lower-case, its accessors are getUnitprice and setUnitprice.
     */
    private String unitprice;
    private String num;
    private String amount;

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getSpbm() {
        return spbm;
    }

    public void setSpbm(String spbm) {
        this.spbm = spbm;
    }

    public String getUnitprice() {
        return unitprice;
    }

    public void setUnitprice(String unitprice) {
        this.unitprice = unitprice;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
