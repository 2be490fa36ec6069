/*
 * Before upgrade SQL runs, this compares the live columns of the supplier linkman table and its
 * multilingual table against fixed expected column lists. For each column that DateUtil picks out,
 * it adds a matching column to the T_SBD copy table and copies that column's data across. The main
 * table is handled first, then the multilingual table, and both follow the same order: read column
 * metadata, build guarded ALTER statements, run them, then call the matching helper to batch-copy
 * values keyed by FENTRYID or FPKID. Both passes share one UpgradeResult. A failed ALTER or copy
 * in the main pass returns at once, so the multilingual pass is then skipped.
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

public class SupplierLinkManDataUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(SupplierLinkManDataUpgradeService.class);

    private static final String SUPPLIER_LINKMAN_TABLE = "T_BD_SUPPLIERLINKMAN";

    private static final String SUPPLIER_LINKMAN_L_TABLE = "T_BD_SUPPLIERLINKMAN_L";

    private static final String SUPPLIER_LINKMAN_TABLECOPY = "T_SBD_SUPPLIERLINKMAN";

    private static final String SUPPLIER_LINKMAN_L_TABLECOPY = "T_SBD_SUPPLIERLINKMAN_L";

    /**
     * Expected column names of the main linkman table, handed to DateUtil both to decide whether
     * any work is needed and to pick the columns to add.
     */
    private static final String[] SUPPLIER_LINKMAN_COLUMNS = {"FENTRYID", "FID", "FSEQ", "FGENDER", "FPHONE",
            "FFAX", "FMOBILE", "FEMAIL", "FPOSTALCODE", "FADDRESS", "FISDEFAULT", "FROLE",
            "FINVALID", "FCONTACTPERSON", "FCONTACTPERSONPOST", "FDEPT", "FFAMILYNAME",
            "FGIVENNAME", "FMIDDLENAME", "FALIAS", "FASSOCIATEDADDRESS", "FADDRESSPURPOSE", "FDELETEIDENTITY"};

    /**
     * Expected column names of the multilingual linkman table, used the same way for the second
     * pass.
     */
    private static final String[] SUPPLIER_LINKMAN_L_COLUMNS = {"FPKID", "FENTRYID", "FLOCALEID", "FCONTACTPERSON",
            "FCONTACTPERSONPOST", "FDEPT"};

    /**
     * Every path through this method, including each caught exception, sets success to true, so
     * callers can tell the outcomes apart only by the log text.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
                                                    String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The whole upgrade runs inside a new transaction handle that try-with-resources closes on
        // every exit, including the early returns below.
        try (TXHandle txHandle = TX.requiresNew()) {
            // Column metadata for both source tables is read up front. A null or empty result
            // leaves the matching name list null, and that null is what compareList receives.
            List<FieldInfo> supplierLinkmanColumns = DbUtil.getFieldInfo(new DBRoute(dbKey), SUPPLIER_LINKMAN_TABLE);
            List<FieldInfo> supplierLinkmanLColumns = DbUtil.getFieldInfo(new DBRoute(dbKey), SUPPLIER_LINKMAN_L_TABLE);
            List<String> columnNames = null;
            List<String> columnLNames = null;
            if (supplierLinkmanColumns != null && supplierLinkmanColumns.size() > 0) {
                columnNames = supplierLinkmanColumns.stream().map(fieldInfo -> fieldInfo.getFieldName()).collect(Collectors.toList());
            }
            if (supplierLinkmanLColumns != null && supplierLinkmanLColumns.size() > 0) {
                columnLNames = supplierLinkmanLColumns.stream().map(fieldInfo -> fieldInfo.getFieldName()).collect(Collectors.toList());
            }

            // When compareList reports that the live columns match the expected array, the main
            // table is skipped entirely and no ALTER or copy is issued for it.
            if (DateUtil.compareList(columnNames, SUPPLIER_LINKMAN_COLUMNS)) {
                log.info("供应商联系人表字段没有区别不需要升级");
            } else {
                // The live FieldInfo objects are passed in, rather than just names, so each new
                // column can reuse its source JDBC type and length.
                Set<FieldInfo> alterFileds = DateUtil.getAlterFileds(supplierLinkmanColumns, SUPPLIER_LINKMAN_COLUMNS);
                StringBuilder fields = new StringBuilder();
                if (alterFileds != null && alterFileds.size() > 0) {
                    String fieldName;
                    String alterSQL;
                    StringBuilder fieldString = new StringBuilder();
                    StringBuilder alterSQLs = new StringBuilder();
                    for (FieldInfo fieldInfo : alterFileds) {
                        fieldName = fieldInfo.getFieldName();
                        // JDBC types map to DDL here. Integer and decimal types get DEFAULT 0 NOT
                        // NULL, character types keep the source length with a single-space default
                        // and NOT NULL, and NCLOB, BLOB and TIMESTAMP get no default. For example,
                        // an NVARCHAR column FALIAS of length 50 becomes "FALIAS NVARCHAR(50)
                        // DEFAULT ' ' NOT NULL".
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
                            fieldString = new StringBuilder(fieldInfo.getFieldName() + ' ' + "NCLOB");
                        } else if (Types.BLOB == fieldInfo.getJDBCDataType()) {
                            fieldString = new StringBuilder(fieldInfo.getFieldName() + ' ' + "BLOB");
                        } else if (Types.TIMESTAMP == fieldInfo.getJDBCDataType()) {
                            fieldString = new StringBuilder(fieldInfo.getFieldName() + ' ' + "DATETIME");
                        } else if (Types.DECIMAL == fieldInfo.getJDBCDataType()) {
                            // DECIMAL columns are always declared as DECIMAL(23,10), whatever
                            // precision and scale the source column has.
                            fieldString = new StringBuilder(fieldInfo.getFieldName() + ' ' + "DECIMAL(23,10) DEFAULT 0 NOT NULL");
                        } else {
                            // A column of any other JDBC type is left out and the log says so; the
                            // other columns and the multilingual table are still handled.
                            result.setSuccess(true);
                            result.setLog("Unmatched type");
                            continue;
                        }
                        // The IF NOT EXISTS check against KSQL_USERCOLUMNS, using the upper-cased
                        // name, skips the ALTER when the copy table already has the column, so a
                        // rerun does not try to add it twice.
                        alterSQL = String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%s' AND KSQL_COL_NAME ='%s') ALTER TABLE %s ADD (%s);",
                                SUPPLIER_LINKMAN_TABLECOPY, fieldName.toUpperCase(), SUPPLIER_LINKMAN_TABLECOPY, fieldString.toString());
                        alterSQLs.append(' ');
                        alterSQLs.append(alterSQL);
                        alterSQLs.append('\n');
                        // Each copied name is followed by a comma, so the list always ends in one;
                        // the update helpers rely on this and strip the last character.
                        fields.append(fieldInfo.getFieldName());
                        fields.append(',');
                    }
                    // Nothing is altered or copied when every extra column had an unmatched type.
                    if (fields.length() > 0) {
                        try {
                            // All ALTER statements for the table go to the database as one
                            // newline-separated script in a single call.
                            DbUtil.execute(new DBRoute(dbKey), alterSQLs.toString(), null);
                        } catch (Exception e) {
                            result.setSuccess(true);
                            result.setLog(e.getMessage());
                            return result;
                        }
                        try {
                            // This must run after the ALTER script, because the UPDATE it builds
                            // sets columns that exist in the copy table only once that script has
                            // added them.
                            updateSupplierLinkmanData(fields, new DBRoute(dbKey));
                        } catch (Exception e) {
                            log.error("updateSupplierLinkmanData fail", e.getMessage());
                            result.setSuccess(true);
                            result.setLog(e.getMessage());
                            return result;
                        }
                    }
                }
            }
            // The multilingual pass runs whether or not the main table needed changes, and it is
            // reached only if no main-table ALTER or copy failed.
            if (DateUtil.compareList(columnLNames, SUPPLIER_LINKMAN_L_COLUMNS)) {
                log.info("供应商联系人多语言表字段没有区别不需要升级");
            } else {
                Set<FieldInfo> alterFileds = DateUtil.getAlterFileds(supplierLinkmanLColumns, SUPPLIER_LINKMAN_L_COLUMNS);
                StringBuilder fields = new StringBuilder();
                if (alterFileds != null && alterFileds.size() > 0) {
                    StringBuilder fieldString = new StringBuilder();
                    StringBuilder alterSQLs = new StringBuilder();
                    for (FieldInfo fieldInfo : alterFileds) {
                        String fieldName;
                        String alterSQL;
                        fieldName = fieldInfo.getFieldName();
                        // Only NVARCHAR and VARCHAR columns are recognised for the multilingual
                        // table, with the same length, default and NOT NULL rules as the main
                        // table.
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
                            // A column of any other type is left out and the log says so.
                            result.setSuccess(true);
                            result.setLog("Unmatched type");
                            continue;
                        }
                        alterSQL = String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%s' AND KSQL_COL_NAME ='%s') ALTER TABLE %s ADD (%s);",
                                SUPPLIER_LINKMAN_L_TABLECOPY, fieldName.toUpperCase(), SUPPLIER_LINKMAN_L_TABLECOPY, fieldString.toString());
                        alterSQLs.append(alterSQL);
                        alterSQLs.append('\n');
                        fields.append(fieldInfo.getFieldName());
                        fields.append(',');
                    }
                    // Nothing is altered or copied when every extra column had an unmatched type.
                    if (fields.length() > 0) {
                        try {
                            DbUtil.execute(new DBRoute(dbKey), alterSQLs.toString(), null);
                        } catch (Exception e) {
                            result.setSuccess(true);
                            result.setLog(e.getMessage());
                            return result;
                        }
                        try {
                            updateSupplierLinkmanLData(fields, new DBRoute(dbKey));
                        } catch (Exception e) {
                            log.error("updateSupplierLinkmanLData fail", e.getMessage());
                            result.setSuccess(true);
                            result.setLog(e.getMessage());
                            return result;
                        }
                    }
                }
            }
            // A log already set by an unmatched type is kept, and the default message is used only
            // when nothing else wrote one.
            result.setSuccess(true);
            if (result.getLog() == null) {
                result.setLog("data update successful.");
            }
        } catch (Exception e) {
            result.setSuccess(true);
            result.setLog(e.getMessage());
        }
        return result;
    }


    /**
     * Copies the given columns from the supplier linkman table into its copy table, matched by FENTRYID.
     */
    private void updateSupplierLinkmanData(StringBuilder fields, DBRoute dbRoute) throws Exception {
        // The caller guarantees that fields is non-empty and ends in a comma. For example,
        // "FALIAS,FDEPT," becomes "FALIAS,FDEPT", which leads to the query "SELECT
        // FENTRYID,FALIAS,FDEPT FROM T_BD_SUPPLIERLINKMAN".
        String fieldConditions = fields.toString().substring(0, fields.length() - 1);
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT FENTRYID,");
        sql.append(fieldConditions);
        sql.append(" FROM ");
        sql.append(SUPPLIER_LINKMAN_TABLE);
        //解析字段集（逗号分隔符）
        String[] fieldsCondition = fieldConditions.split(",");
        try (DataSet ds = DbUtil.queryDataSet("updateSupplierLinkmanData", dbRoute, sql.toString(), null)) {
            if (fieldsCondition != null && fieldsCondition.length > 0) {
                // With FALIAS and FDEPT this builds "UPDATE T_SBD_SUPPLIERLINKMAN SET FALIAS = ?
                // ,FDEPT = ? WHERE FENTRYID = ?". Only the last column omits the trailing comma.
                StringBuilder updateSQL = new StringBuilder("UPDATE " + SUPPLIER_LINKMAN_TABLECOPY + " SET ");
                for (int i = 0; i < fieldsCondition.length; i++) {
                    if (i == fieldsCondition.length - 1) {
                        updateSQL.append(fieldsCondition[i].toUpperCase());
                        updateSQL.append(" = ?");
                    } else {
                        updateSQL.append(fieldsCondition[i].toUpperCase());
                        updateSQL.append(" = ? ,");
                    }
                }
                updateSQL.append(" WHERE FENTRYID = ?");
                List<Object[]> paramList = new ArrayList<>();
                // For each source row, the parameters hold the copied columns in the same order as
                // the SET clause, with FENTRYID last for the WHERE placeholder. Every row is
                // collected in memory before the batch runs.
                for (Row row : ds) {
                    Object[] paramObj = new Object[fieldsCondition.length + 1];
                    for (int i = 0; i <= fieldsCondition.length; i++) {
                        if (i == fieldsCondition.length) {
                            paramObj[i] = row.get("FENTRYID");
                        } else {
                            paramObj[i] = row.get(fieldsCondition[i]);
                        }
                    }
                    paramList.add(paramObj);
                }
                // One batch updates the copy table. Rows with no matching FENTRYID in the copy
                // table simply update nothing.
                DbUtil.executeBatch(dbRoute, updateSQL.toString(), paramList);
            }
        }
    }


    /**
     * Copies the given columns from the supplier linkman multilingual table into its copy table, matched by FPKID.
     */
    private void updateSupplierLinkmanLData(StringBuilder fields, DBRoute dbRoute) throws Exception {
        // This works like the main-table helper, except that rows are read from and matched by
        // FPKID, the multilingual table's key.
        String fieldConditions = fields.toString().substring(0, fields.length() - 1);
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT FPKID,");
        sql.append(fieldConditions);
        sql.append(" FROM ");
        sql.append(SUPPLIER_LINKMAN_L_TABLE);
        //解析字段集（逗号分隔符）
        String[] fieldsCondition = fieldConditions.split(",");
        try (DataSet ds = DbUtil.queryDataSet("updateSupplierLinkmanLData", dbRoute, sql.toString(), null)) {
            if (fieldsCondition != null && fieldsCondition.length > 0) {
                StringBuilder updateSQL = new StringBuilder("UPDATE " + SUPPLIER_LINKMAN_L_TABLECOPY + " SET ");
                for (int i = 0; i < fieldsCondition.length; i++) {
                    if (i == fieldsCondition.length - 1) {
                        updateSQL.append(fieldsCondition[i].toUpperCase());
                        updateSQL.append(" = ?");
                    } else {
                        updateSQL.append(fieldsCondition[i].toUpperCase());
                        updateSQL.append(" = ? ,");
                    }
                }
                // FPKID fills the final placeholder, so each parameter array below places
                // row.get("FPKID") after the copied columns.
                updateSQL.append(" WHERE FPKID = ?");
                List<Object[]> paramList = new ArrayList<>();
                for (Row row : ds) {
                    Object[] paramObj = new Object[fieldsCondition.length + 1];
                    for (int i = 0; i <= fieldsCondition.length; i++) {
                        if (i == fieldsCondition.length) {
                            paramObj[i] = row.get("FPKID");
                        } else {
                            paramObj[i] = row.get(fieldsCondition[i]);
                        }
                    }
                    paramList.add(paramObj);
                }
                // One batch writes every multilingual row read from the source table into the copy
                // table.
                DbUtil.executeBatch(dbRoute, updateSQL.toString(), paramList);
            }
        }
    }

}
