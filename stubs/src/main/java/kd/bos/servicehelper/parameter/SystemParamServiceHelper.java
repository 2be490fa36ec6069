package kd.bos.servicehelper.parameter;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamOperationResult;
import kd.bos.param.ParameterWriter;

/**
 * Stand-in for the platform's system parameter service (stubs/): an app's parameters are JSON in
 * t_bas_sysparameter, under the app's enabled console of t_bas_sysparaconsole, on route sys.
 */
public class SystemParamServiceHelper {

    public static ParamOperationResult saveAppParameter(AppParam appParam, Map<String, Object> params) {
        DBRoute route = new DBRoute("sys");
        String paramId;
        try (DataSet ds = DB.queryDataSet("SystemParamServiceHelper.console", route,
                "select fid from t_bas_sysparaconsole where fappid = ? and fenabled = ?", new Object[]{appParam.getAppId(), "1"})) {
            if (!ds.hasNext()) {
                return new ParamOperationResult(false);
            }
            paramId = ds.next().getString("fid");
        }
        Object[] key = {paramId, appParam.getOrgId(), appParam.getViewType()};
        if (!ParameterWriter.mergeData("t_bas_sysparameter", "fparamid = ? and forgid = ? and fviewtypeid = ?", key, params)) {
            DB.execute(route, "insert into t_bas_sysparameter (fid, fparamid, forgid, fviewtypeid, facctbookid, fdata) values (?, ?, ?, ?, ?, ?)",
                    new Object[]{Uuid16.create(), paramId, appParam.getOrgId(), appParam.getViewType(), appParam.getAcctBookId(), JSON.toJSONString(params)});
        }
        return new ParamOperationResult(true);
    }
}
