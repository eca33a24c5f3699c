// Stand-in for the outside scan-link service that hands out WeChat links for bills: no network; the link names the bills.
package kd.imc.stub.scanlink;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

public final class ScanLinkService {
    private ScanLinkService() {
    }

    /** Answers errcode 0 with url_link for the given bill ids; no ids gives errcode 40001. */
    public static JSONObject urlLink(String systemCode, List<Long> billIds) {
        JSONObject answer = new JSONObject();
        if (billIds == null || billIds.isEmpty()) {
            answer.put("errcode", 40001);
            answer.put("errmsg", "no bill to scan");
            return answer;
        }
        answer.put("errcode", 0);
        answer.put("errmsg", "ok");
        answer.put("url_link", "https://scan.stub.local/bill?system=" + systemCode + "&ids="
            + billIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        return answer;
    }
}
