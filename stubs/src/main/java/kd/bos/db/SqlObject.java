package kd.bos.db;

/**
 * Stand-in for the platform's SQL text with its parameters (stubs/).
 */
public class SqlObject {

    private final String sql;
    private final SqlParameter[] params;

    public SqlObject(String sql, SqlParameter[] params) {
        this.sql = sql;
        this.params = params;
    }

    public String getSql() {
        return sql;
    }

    public SqlParameter[] getParams() {
        return params;
    }
}
