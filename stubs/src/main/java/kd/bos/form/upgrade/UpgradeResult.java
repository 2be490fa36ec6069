package kd.bos.form.upgrade;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's form upgrade result (stubs/): the upgrade result with a level, as a map.
 */
public class UpgradeResult extends kd.bos.service.upgrade.UpgradeResult {

    private String el;

    public void setEl(String el) {
        this.el = el;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("success", isSuccess());
        map.put("log", getLog());
        map.put("errorInfo", getErrorInfo());
        map.put("el", el);
        return map;
    }
}
