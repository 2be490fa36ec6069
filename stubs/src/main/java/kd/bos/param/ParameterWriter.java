package kd.bos.param;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in for the platform's parameter writer (stubs/): bill parameters are JSON in
 * t_bas_billparameter.fdata, on route sys.
 */
public class ParameterWriter {

    public static void saveBillParameter(String formId, Map<String, Object> params) {
        if (!mergeData("t_bas_billparameter", "fformid = ?", new Object[]{formId}, params)) {
            DB.execute(new DBRoute("sys"), "insert into t_bas_billparameter (fformid, fdata) values (?, ?)",
                    new Object[]{formId, JSON.toJSONString(params)});
        }
    }

    /**
     * Merges params into the JSON fdata of the row of table that where finds, on route sys; false
     * when there is no such row.
     */
    public static boolean mergeData(String table, String where, Object[] key, Map<String, Object> params) {
        DBRoute route = new DBRoute("sys");
        JSONObject data;
        try (DataSet ds = DB.queryDataSet("ParameterWriter.mergeData", route, "select fdata from " + table + " where " + where, key)) {
            if (!ds.hasNext()) {
                return false;
            }
            String fdata = ds.next().getString("fdata");
            data = fdata == null || fdata.isEmpty() ? new JSONObject() : JSON.parseObject(fdata);
        }
        data.putAll(params);
        Object[] args = new Object[key.length + 1];
        args[0] = data.toJSONString();
        System.arraycopy(key, 0, args, 1, key.length);
        DB.execute(route, "update " + table + " set fdata = ? where " + where, args);
        return true;
    }
}
