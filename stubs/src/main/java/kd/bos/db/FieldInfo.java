package kd.bos.db;

/**
 * Stand-in for the platform's column description (stubs/), taken from the JDBC column metadata.
 */
public class FieldInfo {

    private final String fieldName;
    private final int jdbcDataType;
    private final int dataLength;

    public FieldInfo(String fieldName, int jdbcDataType, int dataLength) {
        this.fieldName = fieldName;
        this.jdbcDataType = jdbcDataType;
        this.dataLength = dataLength;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getJDBCDataType() {
        return jdbcDataType;
    }

    public int getDataLength() {
        return dataLength;
    }
}
