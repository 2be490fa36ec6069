package kd.bos.db;

/**
 * Stand-in for the platform's SQL parameter (stubs/): a value with its java.sql.Types code.
 */
public class SqlParameter {

    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.dbType = dbType;
        this.value = value;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }
}
