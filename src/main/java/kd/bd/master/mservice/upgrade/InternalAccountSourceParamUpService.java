/*
 * Upgrade step that fills the internalaccsource key of the APP_ID app's per-org system parameter
 * JSON from the parameters of the CAS_APP_ID and FR_APP_ID apps. beforeExecuteSqlWithResult finds
 * the enabled parameter console ID and loads each app's per-org JSON through getSystemParams.
 * getOrgInternalAccSourceValue then maps each org to "1", "2" or "3", and the method batches
 * inserts for orgs with no row and updates for orgs whose value is missing or outside that set.
 * One org with no row is first saved through SystemParamServiceHelper, and its row is read back as
 * the template for the inserts. All writes run in one new transaction that is rolled back on any
 * Throwable, and the APP_ID parameter cache is cleared only after the writes finish.
 */
package kd.bd.master.mservice.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamOperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterCache;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 基础参数：内部账户来源，根据出纳、财务报账的系统参数确定系统参数值
 * 升级策略，以基础管理的系统参数为基准，进行修改
 **/
public class InternalAccountSourceParamUpService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(InternalAccountSourceParamUpService.class);
    /**
     * JSON key inside FDATA that this upgrade reads and writes for every org.
     */
    private static final String PARAM_KEY = "internalaccsource";
    /**
     * Used only to clear the parameter cache once the writes are done.
     */
    private static final String CLOUD_ID = "0QLCSO6KKZC9";
    /**
     * App whose parameter is upgraded; getSystemParams also keeps only view type "15" rows for
     * this app.
     */
    private static final String APP_ID = "0efa1992000000ac";
    private static final String ENTITY_NAME = "bd_basedata_parameter";
    /**
     * First source app; its cs126 value decides the result before FR_APP_ID is looked at.
     */
    private static final String CAS_APP_ID = "d2bb1733000000ac";
    private static final String FR_APP_ID = "0XINV40+SS9N";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // requiresNew gives the batch insert and update their own transaction, so markRollback in
        // the catch undoes both together.
        try (TXHandle h = TX.requiresNew(this.getClass().getName())) {
            try {
                result.setLog("InternalAccountSourceParamUpService upgrade - start");

                DBRoute dbRoute = new DBRoute("sys");

                // 1.获得 0efa1992000000ac 内部账户来源 参数ID
                String paramId = null;
                // try-with-resources closes the DataSet that getSystemConsole leaves open,
                // including when the loop breaks early.
                try (DataSet paramConsole = getSystemConsole(APP_ID)) {
                    for (Row row : paramConsole) {
                        paramId = row.getString("fid");
                        // 数据重复时，只取第一条参数ID
                        if (paramId != null) {
                            break;
                        }
                    }
                }
                // With no enabled console row there is no FPARAMID to write against, so the step
                // fails before any write.
                if (StringUtils.isEmpty(paramId)) {
                    result.setSuccess(false);
                    result.setLog("InternalAccountSourceParamUpService upgrade error, not publish param entity!");
                    return result;
                }

                // 2.新增 0efa1992000000ac 内部账户来源 系统参数:基础管理系统参数
                List<String> internalAccountSourceList = Arrays.asList("1", "2", "3");
                Map<Long, String> bdSystemParamMap = getSystemParams(APP_ID);
                Map<Long, String> casSystemParamMap = getSystemParams(CAS_APP_ID);
                Map<Long, String> frSystemParamMap = getSystemParams(FR_APP_ID);


                Map<String, Object> initSysParamData = null;
                // getSystemParams never returns key 0, so 0 means every CAS_APP_ID org already has
                // a base-data row; only then are FR_APP_ID orgs checked. findAny picks just one
                // such org.
                long bdNotExistOrgId = casSystemParamMap.keySet().stream().filter(orgId -> (!bdSystemParamMap.containsKey(orgId))).findAny().orElseGet(() -> 0L);
                if (bdNotExistOrgId == 0) {
                    bdNotExistOrgId = frSystemParamMap.keySet().stream().filter(orgId -> (!bdSystemParamMap.containsKey(orgId))).findAny().orElseGet(() -> 0L);
                }
                if (bdNotExistOrgId != 0) {
                    // Saving with an empty map for that org and view "15" comes before the query
                    // that reads that org's row back for use as the template.
                    AppParam appParam = new AppParam(APP_ID,  "15", bdNotExistOrgId, 0L);
                    ParamOperationResult res = SystemParamServiceHelper.saveAppParameter(appParam, new HashMap<>(8));
                    if (res.isSuccess()) {
                        // If the query finds no row the map is empty, so paramData is null and
                        // every org without a base-data row is skipped below; if the save fails
                        // the map stays null with the same effect.
                        initSysParamData = getInitSysParamData(bdNotExistOrgId, paramId);
                    }
                }

                // 3.修改 0efa1992000000ac 内部账户来源 系统参数:基础管理系统参数,获取待修改的参数信息
                List<Object[]> batchAddParam = new ArrayList<>(10);
                List<Object[]> batchUpdateParam = new ArrayList<>(10);

                // Holds one entry per org ID found in either source map, so orgs known only to
                // APP_ID are never touched.
                Map<Long, String> orgIdAndInternalAccSourceMap = getOrgInternalAccSourceValue(casSystemParamMap, frSystemParamMap);

                if (orgIdAndInternalAccSourceMap.size() > 0) {
                    for (Map.Entry<Long, String> entry : orgIdAndInternalAccSourceMap.entrySet()) {
                        long orgId = entry.getKey();
                        String internalAccSource = entry.getValue();
                        String bdData = bdSystemParamMap.get(orgId);
                        boolean isNew = StringUtils.isEmpty(bdData);

                        JSONObject dataJsonObj;
                        if (isNew) {
                            // An org with no row can only be inserted by copying the template, so
                            // with no template it is skipped.
                            if (initSysParamData == null) {
                                continue;
                            }
                            String paramData = (String) initSysParamData.get("fdata");
                            long initOrgId = initSysParamData.get("forgid") != null ? Long.parseLong(initSysParamData.get("forgid").toString()) : 0;

                            // The template is parsed again for each org, so the put below never
                            // leaks one org's value into another org's insert.
                            dataJsonObj = (StringUtils.isNotEmpty(paramData)) ? JSON.parseObject(paramData) : null;
                            // 初始化组织的参数记录已生成，直接更新
                            if (dataJsonObj != null && initOrgId == orgId) {
                                dataJsonObj.put(PARAM_KEY, internalAccSource);
                                batchUpdateParam.add(new Object[]{JSON.toJSONString(dataJsonObj, SerializerFeature.WriteMapNullValue),
                                        paramId, orgId,  "15"});
                                continue;
                            }
                        } else {
                            dataJsonObj = JSON.parseObject(bdData);
                        }

                        if (dataJsonObj == null) {
                            continue;
                        }

                        // For new orgs this reads the template's value, which is overwritten
                        // regardless, because the keep check below applies only to existing rows.
                        String paramVal = dataJsonObj.getString(PARAM_KEY);

                        // 如果存在值，且存在于上述枚举值中，则忽略
                        if (!isNew && StringUtils.isNotEmpty(paramVal) && internalAccountSourceList.contains(paramVal)) {
                            continue;
                        }

                        dataJsonObj.put(PARAM_KEY, internalAccSource);

                        // WriteMapNullValue keeps keys whose value is null, so the rewritten JSON
                        // does not drop them.
                        String newParamJsonStr = JSON.toJSONString(dataJsonObj, SerializerFeature.WriteMapNullValue);

                        if (isNew) {
                            // 以初始化组织的参数为模板新增
                            long initAcctBookId = initSysParamData.get("facctbookid") != null ? Long.parseLong(initSysParamData.get("facctbookid").toString()) : 0;
                            long initAcctingBookId = initSysParamData.get("facctingbookid") != null ? Long.parseLong(initSysParamData.get("facctingbookid").toString()) : 0;
                            // Values follow the column order of addSql; a fresh Uuid16 gives each
                            // new row its own FID.
                            batchAddParam.add(new Object[]{Uuid16.create().toString(), paramId, orgId,  "15",
                                    initAcctBookId, initAcctingBookId, newParamJsonStr});
                        } else {
                            // Values follow the placeholder order of updateSql: FDATA first, then
                            // the three WHERE keys.
                            batchUpdateParam.add(new Object[]{newParamJsonStr, paramId, orgId,  "15"});
                        }

                    }
                }

                // The first placeholder gets the insert count and the second gets the update
                // count.
                logger.info(ResManager.loadKDString("系统参数历史数据升级记录数：出纳：%1$s，财务报账：%2$s。", "InternalAccountSourceParamUpService_0", "bd-master-mservice", batchAddParam.size(), batchUpdateParam.size()));
                // 4.执行SQL，更新修改后的系统数据
                if (batchAddParam.size() > 0) {
                    String addSql = "INSERT INTO T_BAS_SYSPARAMETER (FID, FPARAMID, FORGID, FVIEWTYPEID, FACCTBOOKID, FACCTINGBOOKID, FDATA) VALUES (?, ?, ?, ?, ?, ?, ?)";
                    // executeBatch runs addSql once for each Object[] in the list.
                    DB.executeBatch(dbRoute, addSql, batchAddParam);
                }
                if (batchUpdateParam.size() > 0) {
                    // Matches on param, org and view "15" only, so any other view type rows for
                    // the org are left unchanged.
                    String updateSql = "UPDATE T_BAS_SYSPARAMETER SET FDATA = ? WHERE FPARAMID = ? AND FORGID = ? AND FVIEWTYPEID = ?";

                    DB.executeBatch(dbRoute, updateSql, batchUpdateParam);
                }

                // Runs after both batches so later reads of APP_ID parameters reload the new FDATA
                // instead of cached values.
                ParameterCache.removeParameter(CLOUD_ID, APP_ID);
                ParameterCache.removeBatchParameter(CLOUD_ID, APP_ID);

                result.setLog("InternalAccountSourceParamUpService upgrade - end");

            } catch (Throwable e) {
                // Rolls back both batches; the result is marked failed and the cache is not
                // cleared.
                h.markRollback();
                result.setErrorInfo(e.getMessage());
                result.setSuccess(false);
                logger.error("InternalAccountSourceParamUpService upgrade error!", e);
                result.setLog("InternalAccountSourceParamUpService upgrade error, " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Returns an empty map when no row exists for the org, param and view "15"; with several
     * matches only the first row read is used.
     */
    private Map<String, Object> getInitSysParamData(long orgId, String paramId) {
        DBRoute dbRoute = new DBRoute("sys");
        // 不使用 SELECT *，指明字段名称
        String selectSql = "select forgid,fdata,facctbookid,facctingbookid from t_bas_sysparameter where fparamid = ? and forgid = ? and fviewtypeid = ?";
        Object[] params = new Object[]{paramId, orgId, "15"};

        Map<String, Object> dataMap = new HashMap<>(16);

        try (DataSet queryDataSet = DB.queryDataSet("InternalAccountSourceParamUpService_QuerySysParameterById", dbRoute, selectSql, params)) {
            if (queryDataSet.hasNext()) {
                Row row = queryDataSet.next();
                dataMap.put("fdata", row.getString("fdata"));
                // Stored as returned by getLong, possibly null; callers parse through toString and
                // use 0 for null.
                dataMap.put("forgid", row.getLong("forgid"));
                dataMap.put("facctbookid", row.getLong("facctbookid"));
                dataMap.put("facctingbookid", row.getLong("facctingbookid"));
            }
        }
        return dataMap;
    }

    /**
     * Returns org ID to FDATA for all enabled console entries of appId. When an org has several
     * rows, for example several view types in a source app, the last row read wins.
     */
    private Map<Long, String> getSystemParams(String appId) {
        long start = System.currentTimeMillis();
        DBRoute dbRoute = new DBRoute("sys");
        // 不使用 SELECT *，指明字段名称
        String selectSql = "select forgid, fdata, fviewtypeid from t_bas_sysparameter a inner join t_bas_sysparaconsole b on a.fparamid = b.fid where b.fappid = ? and b.fenabled = ?";
        Object[] params = new Object[]{appId, "1"};

        Map<Long, String> dataMap = new HashMap<>(16);

        try (DataSet queryDataSet = DB.queryDataSet("InternalAccountSourceParamUpService_QuerySysParameter", dbRoute,
                                                    selectSql, params)) {
            for (Row row : queryDataSet) {
                String data = row.getString("fdata");
                Long orgId = row.getLong("forgid");

                // Rows with empty data or a null or 0 org ID are dropped. This means map keys are
                // never 0. For the base-data app only view type "15", the one written below, counts.
                if (StringUtils.isNotEmpty(data) && orgId != null && orgId != 0
                        && (!APP_ID.equals(appId) || "15".equals(row.getString("fviewtypeid")))) {
                    dataMap.put(orgId, data);
                }
            }
        }
        long end = System.currentTimeMillis();
        // Logs the elapsed milliseconds for loading this app's parameters.
        logger.info("---记录本次获取全部参数的时间，组织数量：{},时间：{}" + dataMap.size(), end - start);
        return dataMap;
    }

    /**
     * The caller owns the returned DataSet and must close it.
     */
    private DataSet getSystemConsole(String appId) {
        DBRoute dbRoute = new DBRoute("sys");
        String selectSql = "select fid from t_bas_sysparaconsole where fappid = ? and fenabled = ?";
        Object[] params = new Object[]{appId, "1"};

        return DB.queryDataSet("InternalAccountSourceParamUpService_GetSystemConsole", dbRoute, selectSql, params);
    }

    /**
     * Decides each org's value. Example: cs126 "3" gives "3". cs126 "1" gives "1" when FR data is
     * missing, lacks bankaccountsource or has "bankaccount", and "2" otherwise. Any other cs126
     * gives "2" even if FR says "bankaccount".
     */
    private Map<Long, String> getOrgInternalAccSourceValue(Map<Long, String> casSystemParamMap, Map<Long, String> frSystemParamMap) {
        Map<Long, String> orgIdAndInternalAccSourceMap = new HashMap<>(64);
        // 合并所有组织ID
        Set<Long> allOrgIdSet = Stream.concat(casSystemParamMap.keySet().stream(), frSystemParamMap.keySet().stream()).collect(Collectors.toSet());
        for (Long orgId : allOrgIdSet) {
            String casParamData = casSystemParamMap.get(orgId);
            String frParamData = frSystemParamMap.get(orgId);
            // 1：出纳管理，2：财务报账，默认为 2
            String paramVal = "2";
            if (StringUtils.isNotEmpty(casParamData)) {
                JSONObject casDataJsonObj = JSON.parseObject(casParamData);
                if (casDataJsonObj != null) {
                    if (StringUtils.equals(casDataJsonObj.getString("cs126"), "3")) {
                        paramVal = "3";
                    }else if (StringUtils.equals(casDataJsonObj.getString("cs126"), "1")) {
                        JSONObject frDataJsonObj = (StringUtils.isNotEmpty(frParamData)) ? JSON.parseObject(frParamData) : null;
                        // bankaccountsource 未配置或值为 bankaccount 时，“内部账户来源”为出纳管理
                        if (frDataJsonObj == null || !frDataJsonObj.containsKey("bankaccountsource") || StringUtils.equals(frDataJsonObj.getString("bankaccountsource"), "bankaccount")) {
                            paramVal = "1";
                        }
                    }
                }
            } else if (StringUtils.isNotEmpty(frParamData)) {
                JSONObject frDataJsonObj = (StringUtils.isNotEmpty(frParamData)) ? JSON.parseObject(frParamData) : null;
                if (frDataJsonObj != null && StringUtils.equals(frDataJsonObj.getString("bankaccountsource"), "bankaccount")) {
                    paramVal = "1";
                }
            }
            orgIdAndInternalAccSourceMap.put(orgId, paramVal);
        }

        return orgIdAndInternalAccSourceMap;
    }
}
