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
 * @description 客户，供应商默认主内部公司升级
 */
public class InternalCompanyidUpgradeService implements IUpgradeService {

	private static final Log log = LogFactory.getLog(InternalCompanyidUpgradeService.class);

	/**
	 * Reverse direction of the B service: copies finternalcompanyid from each _b row back onto the
	 * customer or supplier row with the same fid. A failed query or batch is logged and reported
	 * through the result.
	 */
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

		UpgradeResult result = new UpgradeResult();
		result.setSuccess(true);
		
		String customerInternalSql = "select fid,finternalcompanyid from t_bd_customer_b where finternalcompanyid>0";
		String supplierInternalSql = "select fid,finternalcompanyid from t_bd_supplier_b where finternalcompanyid>0";
		
		DBRoute dBRoute = new DBRoute(dbKey);
		try (TXHandle tx = TX.requiresNew()) {
			updateCustomerInternalCompanyid(dBRoute, customerInternalSql, result);
			updateSupplierInternalCompanyid(dBRoute, supplierInternalSql, result);
		}
		return result;
	}

	/**
	 * Only _b rows with finternalcompanyid above zero are read, and rows with a null or empty fid
	 * are skipped. A failed query leaves the list empty, so nothing is written, and marks the result
	 * failed.
	 */
	private void updateCustomerInternalCompanyid(DBRoute dBRoute, String customerInternalSql, UpgradeResult result) {
		List<SqlObject> list = new ArrayList<>();
		try {
			try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), dBRoute, customerInternalSql, null)) {
				SqlParameter[] params = null;
				if (dataSet.hasNext()) {
					for (Row row : dataSet) {
						if (row.getString("fid") == null || StringUtils.isEmpty(row.getString("fid"))) {
							continue;
						}
						params = new SqlParameter[2];
						params[0] = new SqlParameter("finternalcompanyid", Types.BIGINT, row.getLong("finternalcompanyid"));
						params[1] = new SqlParameter("fid", Types.BIGINT, row.getLong("fid"));

						list.add(new SqlObject("update t_bd_customer set finternalcompanyid = ? where Fid= ?", params));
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
					// All entries share one statement, so the first entry's SQL is used for the
					// whole batch.
					DB.executeBatch(dBRoute, list.get(0).getSql(), args);
				}
			} catch (Throwable e) {
				// A failed batch rolls back only its own new transaction and is reported through the
				// result; the supplier copy still runs afterwards.
				h.markRollback();
				log.error(e.getMessage());
				result.setSuccess(false);
				result.setErrorInfo(e.getMessage());
			}
		}
	}

	/**
	 * Same steps as the customer copy, from t_bd_supplier_b into t_bd_supplier.
	 */
	private void updateSupplierInternalCompanyid(DBRoute dBRoute, String supplierInternalSql, UpgradeResult result) {
		List<SqlObject> list = new ArrayList<>();
		try {
			try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), dBRoute, supplierInternalSql, null)) {
				SqlParameter[] params = null;
				if (dataSet.hasNext()) {
					for (Row row : dataSet) {
						if (row.getString("fid") == null || StringUtils.isEmpty(row.getString("fid"))) {
							continue;
						}
						params = new SqlParameter[2];
						params[0] = new SqlParameter("finternalcompanyid", Types.BIGINT, row.getLong("finternalcompanyid"));
						params[1] = new SqlParameter("fid", Types.BIGINT, row.getLong("fid"));
						list.add(new SqlObject("update t_bd_supplier set finternalcompanyid = ? where fid= ?", params));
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
