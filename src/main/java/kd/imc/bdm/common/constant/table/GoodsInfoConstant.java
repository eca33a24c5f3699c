package kd.imc.bdm.common.constant.table;

/** bdm_goods_info (开票项) constants. */
public class GoodsInfoConstant {

    /** How pushed detail lines find their invoice item (BillVo.pushMatchRules). */
    public enum PushMatchRulesEnum {
        // 按开票项编码/名称匹配
        GOODS_INFO("1"),
        // 按物料的默认开票项匹配（物料编码 + 物料类型），并换算计量单位
        DEFAULT_MATERIAL("2");

        private final String code;

        PushMatchRulesEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
