/*
 * Adds missing columns to the T_SBD copies of the customer contact table and its multilingual
 * table, then copies those columns' values across, as an upgrade-service hook. The public method
 * reads each live table's column metadata and compares it with a fixed expected column list. For
 * the columns that DateUtil.getAlterFileds returns, it builds guarded ALTER TABLE ADD statements,
 * runs them, and then copies the values row by row, keyed by FENTRYID or FPKID. The main table is
 * handled before the multilingual one, and a failing ALTER or copy on the main table returns
 * before the multilingual table is touched. Every path sets success to true, so problems show only
 * in the log text.
 */
package kd.bd.master.mservice.update;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.master.mservice.utils.DbUtil;
import kd.bd.master.util.DateUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 将客户联系人表和多语言表中多出的字段补到 T_SBD 副本表，并同步这些字段的数据
 */
public class CustomerLinkManDataUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(CustomerLinkManDataUpgradeService.class);

    /**
     * The two T_BD tables are only read: their metadata decides which columns to add, and their
     * rows supply the values written into the matching T_SBD table.
     */
    private static final String CUSTOMER_LINKMAN_TABLE = "T_BD_CUSTOMERLINKMAN";

    private static final String CUSTOMER_LINKMAN_L_TABLE = "T_BD_CUSTOMERLINKMAN_L";

    private static final String CUSTOMER_LINKMAN_TABLECOPY = "T_SBD_CUSTOMERLINKMAN";

    private static final String CUSTOMER_LINKMAN_L_TABLECOPY = "T_SBD_CUSTOMERLINKMAN_L";

    /**
     * Expected column set for the main table. When DateUtil.compareList reports a match, the whole
     * main-table step is skipped. The list is also passed to getAlterFileds to pick the columns to
     * add.
     */
    private static final String[] CUSTOMER_LINKMAN_COLUMNS = {"FENTRYID", "FID", "FSEQ", "FGENDER", "FPHONE", "FFAX", "FMOBILE", "FEMAIL", "FPOSTALCODE", "FADDRESS", "FISDEFAULT", "FROLE", "FINVALID", "FCONTACTPERSON",
        "FCONTACTPERSONPOST", "FDEPT", "FFAMILYNAME", "FGIVENNAME", "FMIDDLENAME", "FALIAS", "FASSOCIATEDADDRESS", "FADDRESSPURPOSE", "FDELETEIDENTITY"
    };

    /**
     * Expected column set for the multilingual table, used the same way as the main-table list.
     */
    private static final String[] CUSTOMER_LINKMAN_L_COLUMNS = {"FPKID", "FENTRYID", "FLOCALEID", "FCONTACTPERSON", "FCONTACTPERSONPOST", "FDEPT"};

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // A new transaction handle covers the whole method, and try-with-resources closes it on
        // every return, the early returns included.
        try(TXHandle tx = TX.requiresNew()) {
            List<FieldInfo> customerLinkmanColumns = DbUtil.getFieldInfo(new DBRoute(dbKey), CUSTOMER_LINKMAN_TABLE);
            List<FieldInfo> customerLinkmanLColumns = DbUtil.getFieldInfo(new DBRoute(dbKey), CUSTOMER_LINKMAN_L_TABLE);
            // These stay null when the metadata lookup gives null or an empty list, and
            // compareList then receives null.
            List<String> columnNames = null;
            List<String> columnLNames = null;
            if (customerLinkmanColumns != null && customerLinkmanColumns.size() > 0) {
                columnNames = customerLinkmanColumns.stream().map(FieldInfo::getFieldName).collect(Collectors.toList());
            }
            if (customerLinkmanLColumns != null && customerLinkmanLColumns.size() > 0) {
                columnLNames = customerLinkmanLColumns.stream().map(FieldInfo::getFieldName).collect(Collectors.toList());
            }
            if (DateUtil.compareList(columnNames, CUSTOMER_LINKMAN_COLUMNS)) {
                log.info("客户联系人表字段没有区别不需要升级");
            } else {
                // Each FieldInfo returned here becomes one ADD column on the copy. Its SQL type is
                // mapped from its JDBC type code below, and its name is kept in fields for the
                // data copy.
                Set<FieldInfo> alterFileds = DateUtil.getAlterFileds(customerLinkmanColumns, CUSTOMER_LINKMAN_COLUMNS);
                // Names gather with a trailing comma, for example "FX,FY,". The update helper cuts
                // the last character.
                StringBuilder fields = new StringBuilder();
                if (alterFileds != null && alterFileds.size() > 0) {
                    // Each matched branch replaces this builder, so no text carries over from one
                    // column to the next.
                    StringBuilder fieldString = new StringBuilder();
                    StringBuilder alterSQLs = new StringBuilder();
                    for (FieldInfo fieldInfo : alterFileds) {
                        // Numeric columns get DEFAULT 0 NOT NULL and character columns get
                        // DEFAULT ' ' NOT NULL, so rows already in the copy table receive a value.
                        if (Types.BIGINT == fieldInfo.getJDBCDataType()) {
                            fieldString = new StringBuilder(fieldInfo.getFieldName() + ' ' + "BIGINT");
                            fieldString.append(" DEFAULT 0 NOT NULL ");
                        } else if (Types.INTEGER == fieldInfo.getJDBCDataType()) {
                            fieldString = new StringBuilder(fieldInfo.getFieldName() + ' ' + "INT");
                            fieldString.append(" DEFAULT 0 NOT NULL ");
                        } else if (Types.NVARCHAR == fieldInfo.getJDBCDataType()) {
                            fieldString = new StringBuilder(fieldInfo.getFieldName() + ' ' + "NVARCHAR");
                            fieldString.append("(");
                            fieldString.append(fieldInfo.getDataLength());
                            fieldString.append(")");
                            fieldString.append(" DEFAULT ' '");
                            fieldString.append(" NOT NULL");
                        } else if (Types.VARCHAR == fieldInfo.getJDBCDataType()) {
                            fieldString = new StringBuilder(fieldInfo.getFieldName() + ' ' + "VARCHAR");
                            fieldString.append("(");
                            fieldString.append(fieldInfo.getDataLength());
                            fieldString.append(")");
                            fieldString.append(" DEFAULT ' '");
                            fieldString.append(" NOT NULL");
                        } else if (Types.CHAR == fieldInfo.getJDBCDataType()) {
                            fieldString = new StringBuilder(fieldInfo.getFieldName() + ' ' + "CHAR");
                            fieldString.append("(");
                            fieldString.append(fieldInfo.getDataLength());
                            fieldString.append(")");
                            fieldString.append(" DEFAULT ' '");
                            fieldString.append(" NOT NULL");
                        } else if (Types.NCHAR == fieldInfo.getJDBCDataType()) {
                            fieldString = new StringBuilder(fieldInfo.getFieldName() + ' ' + "NCHAR");
                            fieldString.append("(");
                            fieldString.append(fieldInfo.getDataLength());
                            fieldString.append(")");
                            fieldString.append(" DEFAULT ' '");
                            fieldString.append(" NOT NULL");
                        } else if (Types.NCLOB == fieldInfo.getJDBCDataType()) {
                            // LOB and datetime columns get no default and no NOT NULL, so existing
                            // copy rows hold null until the data copy fills them.
                            fieldString = new StringBuilder(fieldInfo.getFieldName() + ' ' + "NCLOB");
                        } else if (Types.BLOB == fieldInfo.getJDBCDataType()) {
                            fieldString = new StringBuilder(fieldInfo.getFieldName() + ' ' + "BLOB");
                        } else if (Types.TIMESTAMP == fieldInfo.getJDBCDataType()) {
                            fieldString = new StringBuilder(fieldInfo.getFieldName() + ' ' + "DATETIME");
                        } else if (Types.DECIMAL == fieldInfo.getJDBCDataType()) {
                            // Decimal columns always become DECIMAL(23,10), whatever the source
                            // precision; getDataLength is not read for them.
                            fieldString = new StringBuilder(fieldInfo.getFieldName() + ' ' + "DECIMAL(23,10) DEFAULT 0 NOT NULL");
                        } else {
                            // A column of any other type is left out and the log says so; the other
                            // columns and the multilingual table are still handled.
                            result.setSuccess(true);
                            result.setLog("Unmatched type");
                            continue;
                        }
                        // The guard looks up the uppercased column name in KSQL_USERCOLUMNS, so a
                        // column already on the copy is not added again when the service reruns.
                        // For a VARCHAR(50) column FX the added part reads ALTER TABLE
                        // T_SBD_CUSTOMERLINKMAN ADD (FX VARCHAR(50) DEFAULT ' ' NOT NULL);
                        String alterSQL = String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%s' AND KSQL_COL_NAME ='%s') ALTER TABLE %s ADD (%s);",
                            CUSTOMER_LINKMAN_TABLECOPY, fieldInfo.getFieldName().toUpperCase(), CUSTOMER_LINKMAN_TABLECOPY, fieldString.toString());
                        // Statements are separated by a space and a newline and are all sent in
                        // one execute call.
                        alterSQLs.append(' ');
                        alterSQLs.append(alterSQL);
                        alterSQLs.append('\n');
                        fields.append(fieldInfo.getFieldName());
                        fields.append(',');
                    }
                    // Nothing is altered or copied when every extra column had an unmatched type.
                    if (fields.length() > 0) {
                        try {
                            // The ALTER must run before the data copy, because the UPDATE writes
                            // into the new columns. If it throws, the method returns here and the
                            // multilingual table is not processed.
                            DbUtil.execute(new DBRoute(dbKey), alterSQLs.toString(), null);
                        } catch (Exception e) {
                            result.setSuccess(true);
                            result.setLog(e.getMessage());
                            return result;
                        }
                        try {
                            // An error while copying also returns at once, after the main table's
                            // columns have already been added.
                            updateCustomerLinkmanData(fields, new DBRoute(dbKey));
                        } catch (Exception e) {
                            log.error("updateCustomerLinkmanData fail", e.getMessage());
                            result.setSuccess(true);
                            result.setLog(e.getMessage());
                            return result;
                        }
                    }
                }
            }

            // 客户联系人多语言表字段对比
            if (DateUtil.compareList(columnLNames, CUSTOMER_LINKMAN_L_COLUMNS)) {
                // The multilingual step runs whether or not the main table needed changes.
                log.info("客户联系人多语言表字段没有区别不需要升级");
            } else {
                // The multilingual copy only accepts NVARCHAR and VARCHAR columns. A column of any
                // other type is left out and the log says so.
                Set<FieldInfo> alterFileds = DateUtil.getAlterFileds(customerLinkmanLColumns, CUSTOMER_LINKMAN_L_COLUMNS);
                StringBuilder fields = new StringBuilder();
                if (alterFileds != null && alterFileds.size() > 0) {
                    StringBuilder fieldString = new StringBuilder();
                    StringBuilder alterSQLs = new StringBuilder();
                    for (FieldInfo fieldInfo : alterFileds) {
                        if (Types.NVARCHAR == fieldInfo.getJDBCDataType()) {
                            fieldString = new StringBuilder(fieldInfo.getFieldName() + ' ' + "NVARCHAR");
                            fieldString.append("(");
                            fieldString.append(fieldInfo.getDataLength());
                            fieldString.append(")");
                            fieldString.append(" DEFAULT ' '");
                            fieldString.append(" NOT NULL");
                        } else if (Types.VARCHAR == fieldInfo.getJDBCDataType()) {
                            fieldString = new StringBuilder(fieldInfo.getFieldName() + ' ' + "VARCHAR");
                            fieldString.append("(");
                            fieldString.append(fieldInfo.getDataLength());
                            fieldString.append(")");
                            fieldString.append(" DEFAULT ' '");
                            fieldString.append(" NOT NULL");
                        } else {
                            result.setSuccess(true);
                            result.setLog("Unmatched type");
                            continue;
                        }
                        // Same guard as the main table, applied to the multilingual copy table.
                        String alterSQL = String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%s' AND KSQL_COL_NAME ='%s') ALTER TABLE %s ADD (%s);",
                            CUSTOMER_LINKMAN_L_TABLECOPY, fieldInfo.getFieldName().toUpperCase(), CUSTOMER_LINKMAN_L_TABLECOPY, fieldString.toString());
                        alterSQLs.append(alterSQL);
                        alterSQLs.append('\n');
                        fields.append(fieldInfo.getFieldName());
                        fields.append(',');
                    }
                    // Nothing is altered or copied when every extra column had an unmatched type.
                    if (fields.length() > 0) {
                        try {
                            // As with the main table, the columns are added first and the values
                            // copied after. A failure here returns with the main table's work
                            // already done.
                            DbUtil.execute(new DBRoute(dbKey), alterSQLs.toString(), null);
                        } catch (Exception e) {
                            result.setSuccess(true);
                            result.setLog(e.getMessage());
                            return result;
                        }
                        // 转换数据
                        try {
                            updateCustomerLinkmanLData(fields, new DBRoute(dbKey));
                        } catch (Exception e) {
                            log.error("updateCustomerLinkmanData fail", e.getMessage());
                            result.setSuccess(true);
                            result.setLog(e.getMessage());
                            return result;
                        }
                    }
                }
            }
            // Reached only when neither table's ALTER or copy threw. An "Unmatched type" log set
            // earlier is kept; otherwise the success message is set.
            result.setSuccess(true);
            if (result.getLog() == null) {
                result.setLog("data update successful.");
            }
        } catch (Exception e) {
            // Catches errors from the metadata lookups and comparisons, which have no handler of
            // their own.
            result.setSuccess(true);
            result.setLog(e.getMessage());
        }
        return result;
    }

    //修改客户联系人数据
    private void updateCustomerLinkmanData(StringBuilder fields,DBRoute dbRoute) throws Exception {
        // "FX,FY," becomes "FX,FY", and the query reads SELECT FENTRYID,FX,FY FROM
        // T_BD_CUSTOMERLINKMAN.
        String fieldConditions = fields.toString().substring(0, fields.length() - 1);
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT FENTRYID,");
        sql.append(fieldConditions);
        sql.append(" FROM ");
        sql.append(CUSTOMER_LINKMAN_TABLE);
        String[] fieldsCondition = fieldConditions.split(",");
        try (DataSet ds = DbUtil.queryDataSet("updateCustomerLinkmanData", dbRoute, sql.toString(), null)){
            if (fieldsCondition != null && fieldsCondition.length > 0){
                // For FX and FY this builds UPDATE T_SBD_CUSTOMERLINKMAN SET FX = ? ,FY = ? WHERE
                // FENTRYID = ?, with the last column written without a trailing comma.
                StringBuilder updateSQL = new StringBuilder("UPDATE T_SBD_CUSTOMERLINKMAN SET ");
                for (int i = 0;i<fieldsCondition.length;i++){
                    if (i == fieldsCondition.length - 1){
                        updateSQL.append(fieldsCondition[i].toUpperCase());
                        updateSQL.append(" = ?");
                    }else {
                        updateSQL.append(fieldsCondition[i].toUpperCase());
                        updateSQL.append(" = ? ,");
                    }
                }
                updateSQL.append(" WHERE FENTRYID = ?");
                List<Object[]> paramList = new ArrayList<>();
                // Values are read by the column names as received, not uppercased; only the UPDATE
                // text uses uppercase.
                for (Row row : ds) {
                    // The parameter order matches the placeholders: the column values in
                    // fieldsCondition order, then FENTRYID last. For FX and FY a row gives [FX
                    // value, FY value, FENTRYID].
                    Object[] paramObj = new Object[fieldsCondition.length + 1];
                    for (int i = 0;i<=fieldsCondition.length;i++){
                        if (i == fieldsCondition.length){
                            paramObj[i] = row.get("FENTRYID");
                        }else {
                            paramObj[i] = row.get(fieldsCondition[i]);
                        }
                    }
                    paramList.add(paramObj);
                }
                // Every source row is held in paramList and sent as one batch. A FENTRYID with no
                // row in the copy updates nothing, and no rows are inserted.
                DbUtil.executeBatch(dbRoute, updateSQL.toString(), paramList);
            }


        }
    }

    //修改客户联系人多语言数据
    private void updateCustomerLinkmanLData(StringBuilder fields,DBRoute dbRoute) throws Exception {
        String fieldConditions = fields.toString().substring(0, fields.length() - 1);
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT FPKID,");
        sql.append(fieldConditions);
        sql.append(" FROM ");
        sql.append(CUSTOMER_LINKMAN_L_TABLE);
        String[] fieldsCondition = fieldConditions.split(",");
        try (DataSet ds = DbUtil.queryDataSet("updateCustomerLinkmanLData", dbRoute, sql.toString(), null)){
            if (fieldsCondition != null && fieldsCondition.length > 0){
                StringBuilder updateSQL = new StringBuilder("UPDATE T_SBD_CUSTOMERLINKMAN_L SET ");
                for (int i = 0;i<fieldsCondition.length;i++){
                    if (i == fieldsCondition.length - 1){
                        updateSQL.append(fieldsCondition[i].toUpperCase());
                        updateSQL.append(" = ?");
                    }else {
                        updateSQL.append(fieldsCondition[i].toUpperCase());
                        updateSQL.append(" = ? ,");
                    }
                }
                // FPKID is the match key here, so the final parameter in each array is that row's
                // FPKID.
                updateSQL.append(" WHERE FPKID = ?");
                List<Object[]> paramList = new ArrayList<>();
                for (Row row : ds) {
                    Object[] paramObj = new Object[fieldsCondition.length + 1];
                    for (int i = 0;i<=fieldsCondition.length;i++){
                        if (i == fieldsCondition.length){
                            paramObj[i] = row.get("FPKID");
                        }else {
                            paramObj[i] = row.get(fieldsCondition[i]);
                        }
                    }
                    paramList.add(paramObj);
                }
                // All multilingual rows go in a single batch, and copy rows without a matching
                // FPKID stay unchanged.
                DbUtil.executeBatch(dbRoute, updateSQL.toString(), paramList);
            }


        }
    }
}
