package kd.bd.master.mservice.update;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlObject;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.StringUtils;

/**
 * @description 客户，供应商已开通业务单元下的内部公司为主内部公司
 */
public class InternalCompanyidBUpgradeService implements IUpgradeService {

	private static final Log log = LogFactory.getLog(InternalCompanyidBUpgradeService.class);

	/**
	 * Copies each customer's and supplier's finternalcompanyid onto the row with the same fid in
	 * its _b table. A failed query or batch is logged and reported through the result.
	 */
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

		UpgradeResult result = new UpgradeResult();
		result.setSuccess(true);
		
		String customerInternalSql = "select fid,finternalcompanyid from t_bd_customer where finternalcompanyid>0";
		String supplierInternalSql = "select fid,finternalcompanyid from t_bd_supplier where finternalcompanyid>0";
		
		// The customer copy runs first. Each batch has a new transaction of its own, so a failed
		// batch rolls back only itself.
		DBRoute dBRoute = new DBRoute(dbKey);
		try (TXHandle tx = TX.requiresNew()) {
			updateCustomerInternalCompanyidB(dBRoute, customerInternalSql, result);
			updateSupplierInternalCompanyidB(dBRoute, supplierInternalSql, result);
		}
		return result;
	}

	/**
	 * Rows whose fid is null or empty are skipped. If the query throws, the list stays empty, no
	 * update is issued and the result is marked failed.
	 */
	private void updateCustomerInternalCompanyidB(DBRoute dBRoute, String customerInternalSql, UpgradeResult result) {
		List<SqlObject> list = new ArrayList<>();
		try {
			try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), dBRoute,
					customerInternalSql, null)) {
				SqlParameter[] params = null;
				if (dataSet.hasNext()) {
					for (Row row : dataSet) {
						if (row.getString("fid") == null || StringUtils.isEmpty(row.getString("fid"))) {
							continue;
						}
						params = new SqlParameter[2];
						params[0] = new SqlParameter("finternalcompanyid", Types.BIGINT, row.getLong("finternalcompanyid"));
						params[1] = new SqlParameter("fid", Types.BIGINT, row.getLong("fid"));

						list.add(new SqlObject("update t_bd_customer_b set finternalcompanyid = ? where Fid= ?", params));
					}
				}
			}
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			result.setSuccess(false);
			result.setErrorInfo(e.getMessage());
		}
		try (TXHandle h = TX.requiresNew(this.getClass().getName())) {
			try {
				if (list.size() > 0) {
					List<Object[]> args = new ArrayList<>(list.size());
					for (SqlObject sqlObject : list) {
						args.add(sqlObject.getParams());
					}
					// Every entry carries the same statement, so the first entry's SQL serves the
					// whole batch.
					DB.executeBatch(dBRoute, list.get(0).getSql(), args);
				}
			} catch (Throwable e) {
				// The failure is reported through the result but not rethrown, so the supplier copy
				// still runs.
				h.markRollback();
				log.error(e.getMessage());
				result.setSuccess(false);
				result.setErrorInfo(e.getMessage());
			}
		}
	}

	/**
	 * Same steps as the customer copy, from t_bd_supplier into t_bd_supplier_b.
	 */
	private void updateSupplierInternalCompanyidB(DBRoute dBRoute, String supplierInternalSql, UpgradeResult result) {
		List<SqlObject> list = new ArrayList<>();
		try {
			try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), dBRoute,
					supplierInternalSql, null)) {
				SqlParameter[] params = null;
				if (dataSet.hasNext()) {
					for (Row row : dataSet) {
						if (row.getString("fid") == null || StringUtils.isEmpty(row.getString("fid"))) {
							continue;
						}
						params = new SqlParameter[2];
						params[0] = new SqlParameter("finternalcompanyid", Types.BIGINT, row.getLong("finternalcompanyid"));
						params[1] = new SqlParameter("fid", Types.BIGINT, row.getLong("fid"));
						list.add(new SqlObject("update t_bd_supplier_b set finternalcompanyid = ? where fid= ?", params));
					}
				}
			}
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			result.setSuccess(false);
			result.setErrorInfo(e.getMessage());
		}
		try (TXHandle h = TX.requiresNew(this.getClass().getName())) {
			try {
				if (list.size() > 0) {
					List<Object[]> args = new ArrayList<>(list.size());
					for (SqlObject sqlObject : list) {
						args.add(sqlObject.getParams());
					}
					DB.executeBatch(dBRoute, list.get(0).getSql(), args);
				}
			} catch (Throwable e) {
				h.markRollback();
				log.error(e.getMessage());
				result.setSuccess(false);
				result.setErrorInfo(e.getMessage());
			}
		}
	}

}
