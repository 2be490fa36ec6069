/*
 * Static pass-through wrappers that forward each call unchanged to the platform's DB class, giving
 * this package one entry point for table metadata, updates, batch updates and queries.
 */
package kd.bd.master.mservice.utils;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;

public class DbUtil {

	public static List<FieldInfo> getFieldInfo(DBRoute dbRoute, String tableName){
		return DB.getFieldInfo(dbRoute, tableName);
	}
	
	public static boolean execute(DBRoute route, String sql, Object[] params){
		return DB.execute(route, sql, params);
	}
	
	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params){
		return DB.executeBatch(route, sql, params);
	}
	
	/**
	 * The key string is handed to DB.queryDataSet as is, with no checks.
	 */
	public static DataSet queryDataSet(String key, DBRoute route, String sql, Object[] params){
		return DB.queryDataSet(key, route, sql,params);
	}
}
