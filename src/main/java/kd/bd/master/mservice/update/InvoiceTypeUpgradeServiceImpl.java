/*
 * Runs the invoice type data upgrade after the upgrade SQL has executed, inside a new transaction
 * of its own, and hands the outcome back as a result map; nothing is done before the SQL.
 */
package kd.bd.master.mservice.update;

import java.util.Map;

import kd.bd.master.mservice.upgrade.UpgradeInvoiceTypeByCrossDatabase;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.upgrade.UpgradeResult;
import kd.bos.service.upgrade.IUpgradeService;

/**
 * 
* @description: 发票类型升级服务
 */
public class InvoiceTypeUpgradeServiceImpl implements IUpgradeService {
    @Override
    public Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }

    @Override
    public Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level "warning" is set up front, so a completed run returns with it as well.
        result.setEl("warning");
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                result.setLog(ResManager.loadKDString("已开始执行发票类型升级。", "ExpenseItemUpgradeServiceImpl_0", "bd-master-mservice"));
                //发票类型数据包升级
                new UpgradeInvoiceTypeByCrossDatabase().excute();
                result.setLog(ResManager.loadKDString("发票类型升级执行完毕", "ExpenseItemUpgradeServiceImpl_1", "bd-master-mservice"));
            } catch (Exception e) {
                // On any exception the transaction is rolled back and the error is rethrown as a
                // KDException with the SQL error code, so a failure reaches the caller as an
                // exception instead of the result map.
                txHandle.markRollback();
                result.setErrorInfo(e.getMessage());
                result.setSuccess(false);
                throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
            }
        }
        return result.toMap();
    }
}
