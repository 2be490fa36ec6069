/*
 * Copies invoice-type rows, then their language rows, from the fi database route into the sys
 * route, inserting only rows whose key sys does not yet hold. Each copyTable pass takes the column
 * list from sys, collects the keys sys already has, reads those columns from fi, and batch-inserts
 * the remaining rows into sys. Nothing is updated or deleted, so a second run finds every key
 * present and inserts nothing.
 */
package kd.bd.master.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 发票类型跨库升级：把 fi 库中有、sys 库中还没有的发票类型数据（含多语言表）复制到 sys 库
 */
public class UpgradeInvoiceTypeByCrossDatabase {

    private static final Log log = LogFactory.getLog(UpgradeInvoiceTypeByCrossDatabase.class);

    private static final DBRoute FI_ROUTE = new DBRoute("fi");

    private static final DBRoute SYS_ROUTE = new DBRoute("sys");

    private static final String INVOICETYPE_TABLE = "T_BD_INVOICETYPE";

    private static final String INVOICETYPE_L_TABLE = "T_BD_INVOICETYPE_L";

    /**
     * 先主表（FID），再多语言表（FPKID）；出错直接抛出，由调用方回滚
     */
    public void excute() {
        copyTable(INVOICETYPE_TABLE, "FID");
        copyTable(INVOICETYPE_L_TABLE, "FPKID");
    }

    private void copyTable(String tableName, String keyField) {
        List<FieldInfo> fiFields = DB.getFieldInfo(FI_ROUTE, tableName);
        // A table that fi lacks (null or no fields) is skipped with only a log line, so the other
        // table is still copied.
        if (fiFields == null || fiFields.isEmpty()) {
            log.info(tableName + " not found in fi, skipped");
            return;
        }
        // 以 sys 库的表字段为准，从 fi 库的数据中读取
        List<FieldInfo> sysFields = DB.getFieldInfo(SYS_ROUTE, tableName);
        StringJoiner columns = new StringJoiner(",");
        StringJoiner marks = new StringJoiner(",");
        // The column list comes from sys, so the insert always names sys's columns; fi must have
        // every one of them too, or the fi select below fails.
        for (FieldInfo field : sysFields) {
            columns.add(field.getFieldName());
            marks.add("?");
        }

        // sys 库中已有的数据不处理
        Set<String> sysKeys = new HashSet<>();
        try (DataSet ds = DB.queryDataSet("UpgradeInvoiceTypeByCrossDatabase.sysKeys", SYS_ROUTE,
                "select " + keyField + " from " + tableName, null)) {
            for (Row row : ds) {
                // Keys are compared as String.valueOf text, so a numeric FID of 1 read from either
                // database matches as "1".
                sysKeys.add(String.valueOf(row.get(keyField)));
            }
        }

        List<Object[]> params = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("UpgradeInvoiceTypeByCrossDatabase.fiRows", FI_ROUTE,
                "select " + columns + " from " + tableName, null)) {
            for (Row row : ds) {
                if (sysKeys.contains(String.valueOf(row.get(keyField)))) {
                    continue;
                }
                // Values are filled in sysFields order, which is the same order as the column
                // names and placeholders built above.
                Object[] values = new Object[sysFields.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(sysFields.get(i).getFieldName());
                }
                params.add(values);
            }
        }
        // An empty batch is not sent, but the log line below still reports a count of 0.
        if (!params.isEmpty()) {
            DB.executeBatch(SYS_ROUTE, "insert into " + tableName + " (" + columns + ") values (" + marks + ")", params);
        }
        log.info(tableName + " copied from fi to sys: " + params.size());
    }
}
