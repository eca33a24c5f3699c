// Stand-in for the front (source) systems that receive invoice notices: no network, it records each notice it receives.
package kd.imc.stub.frontsystem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONObject;

public final class FrontSystem {
    private static final List<JSONObject> NOTICES = new CopyOnWriteArrayList<>();

    private FrontSystem() {
    }

    /** Receives one notice for the given system; a blank system code is refused. */
    public static boolean receive(String systemCode, String noticeType, JSONObject data) {
        if (systemCode == null || systemCode.trim().isEmpty()) {
            return false;
        }
        JSONObject notice = new JSONObject();
        notice.put("systemCode", systemCode);
        notice.put("noticeType", noticeType);
        notice.put("data", data);
        NOTICES.add(notice);
        return true;
    }

    /** The notices received so far, oldest first. */
    public static List<JSONObject> notices() {
        return new ArrayList<>(NOTICES);
    }

    public static void clear() {
        NOTICES.clear();
    }
}
