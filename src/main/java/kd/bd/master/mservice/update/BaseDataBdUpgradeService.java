/*
 * Runs before an upgrade's SQL step to raise the maximum return count in the bill parameters of a
 * fixed list of base-data forms. It first asks the sys.meta database which of those form ids
 * exist. It then reads each one's stored parameter JSON from the target database and writes back
 * search type 1. Where the stored maximum is absent or 1000, it also writes a maximum of 100000. A
 * failed parameter query is reported in the result as unsuccessful, whereas a failed metadata
 * query is thrown.
 */
package kd.bd.master.mservice.update;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterWriter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 基础资料升级兼容
 *
 */
public class BaseDataBdUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(BaseDataBdUpgradeService.class);

    //系统库
    private static final String SYS_META = "sys.meta";
    //单据标识
    private static final String FNUMBER = "fnumber";
    //单据标识
    private static final String F_FORMID = "fformid";
    //json
    private static final String F_DATA = "fdata";
    //最大返回数
    private static final String F_MAXRETURNDATA = "maxreturndata";
    //查询类型
    private static final String F_SEARCHTYPE = "searchtype";
    //参数名统一定义
    private static final String[] params = {"bd_material","bd_materialgroup","bd_materialgroupstandard",
            "bd_customer","bd_customergroup","bd_customergroupstandard","bd_supplier","bd_suppliergroup",
            "bd_suppliergroupstandard","bd_materialinventoryinfo","bd_materialpurchaseinfo",
            "bd_materialsalinfo","bd_warehouse","bd_location"};


    /**
     * 升级步骤前执行
     *
     * @param ver           当前版本id
     * @param iteration     当前迭代号id
     * @param dbKey         数据库id
     * @param sqlFileName   sql文件
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The result is returned untouched on every path except a failed parameter query, which
        // marks it unsuccessful.
        UpgradeResult result = new UpgradeResult();
        // Only form ids whose metadata exists are processed. An empty result changes nothing and
        // reports success; a failed metadata query is thrown from getParam.
        String[] filteredParams = getParam();
        if (filteredParams.length == 0) {
            return result;
        }
        StringBuilder stringBuilder = new StringBuilder();
        // One placeholder is added per form id and the trailing comma is removed; the list is
        // non-empty here, so there is always a comma to delete. Example: three ids give ?,?,? and
        // the query ends in in(?,?,?).
        for (int i = 0; i < filteredParams.length; i++) {
            stringBuilder.append("?,");
        }
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        String sql = "select fformid,fdata from t_bas_billparameter where fformid in("+ stringBuilder +")";
        // Parameters are read from the database named by dbKey, whereas the metadata check always
        // uses sys.meta.
        DBRoute dbRoute = new DBRoute(dbKey);
        Map<String,Object> returnData = null;
        try (DataSet ds = DB.queryDataSet("BaseDataBdUpgradeService.beforeExecuteSqlWithResult",dbRoute,sql
                ,filteredParams)) {
            // A form without a parameter row is absent from this map and is later handled as
            // having no maximum.
            returnData = new HashMap<>(filteredParams.length);
            for (Row row : ds) {
                String formid = row.getString(F_FORMID);
                String fdata = row.getString(F_DATA);
                returnData.put(formid,fdata);
            }
        } catch (Throwable e) {
            // Every Throwable, errors included, is reported in the result instead of thrown, and
            // in that case no parameter is written.
            result.setSuccess(false);
            log.error("query data field failed,errorMsgInfo: ",e);
            String err = "query data field failed,errorMsgInfo: " + e.getMessage();
            result.setErrorInfo(err);
            result.setLog(err);
            return result;
        }

        // 未设置最大返回数或仍为1000时，调整为100000
        Map<String,Object> searchAndMax = new HashMap<>(filteredParams.length);
        for (int i = 0; i < filteredParams.length; i++) {
            // The one map is reused for each form, and clearing it drops the maximum set for the
            // previous form.
            searchAndMax.clear();
            searchAndMax.put(F_SEARCHTYPE,1);
            // No stored row means no maximum, so 100000 is set.
            if(returnData.get(filteredParams[i]) == null) {
                searchAndMax.put(F_MAXRETURNDATA,100000);
            }else {
                String fdataJson = (String) returnData.get(filteredParams[i]);
                Map<String,Object> fdataMap = JSON.parseObject(fdataJson,Map.class);
                Object maxReturnData = fdataMap == null ? null : fdataMap.get(F_MAXRETURNDATA);
                // Both a numeric 1000 and the text "1000" count as unchanged. Example: a stored
                // maxreturndata of 1000 becomes 100000, while 5000 leads to a write that carries
                // only the search type.
                if(maxReturnData == null || Integer.valueOf(1000).equals(maxReturnData)
                        || "1000".equals(String.valueOf(maxReturnData))) {
                    searchAndMax.put(F_MAXRETURNDATA,100000);
                }
            }
            // Forms are written one at a time, so if this call throws, forms earlier in the loop
            // have already been written.
            ParameterWriter.saveBillParameter(filteredParams[i],searchAndMax);
        }

        return result;
    }

    // 过滤出元数据中存在的单据标识
    protected String[] getParam(){
        // Form ids are kept in the order the query returns them, and null numbers are dropped.
        List<String> par = new ArrayList<>(params.length);
        StringJoiner sqlParams = new StringJoiner(",");
        for (int i = 0, len = params.length; i < len; i++) {
            sqlParams.add("?");
        }
        // The placeholder count equals params.length, which matches the array passed as query
        // arguments.
        String sql = "select fnumber from t_meta_entitydesign where fnumber in("+ sqlParams +")";
        DBRoute dbRoute = new DBRoute(SYS_META);
        try (DataSet ds = DB.queryDataSet("BaseDataBdUpgradeService.getParam",dbRoute,sql
                ,params)) {
            for (Row row : ds) {
                String fnumber = row.getString(FNUMBER);
                if(fnumber != null) {
                    par.add(fnumber);
                }
            }
        } catch (Throwable e) {
            // A failure is logged and thrown on, so no form is skipped unnoticed.
            log.error("query data field failed,errorMsgInfo: ",e);
            throw e;
        }
        // An empty array results when none of the forms exist, and the caller then writes nothing.
        return par.toArray(new String[par.size()]);
    }
}
