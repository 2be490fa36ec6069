package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in for the platform's database access (stubs/): hands on to H2 over JDBC. Inside a TX scope
 * every call uses the scope's connection of its route; outside one each call commits by itself.
 */
public class DB {

    /** KSQL's column catalogue, read from the database's own. */
    private static final String KSQL_USERCOLUMNS = "(SELECT TABLE_NAME KSQL_COL_TABNAME, COLUMN_NAME KSQL_COL_NAME"
            + " FROM INFORMATION_SCHEMA.COLUMNS) KSQL_USERCOLUMNS";

    private interface Work<T> {
        T run(Connection con) throws SQLException;
    }

    private static <T> T run(DBRoute route, Work<T> work) {
        TXHandle scope = TX.current();
        try {
            if (scope != null) {
                return work.run(scope.connection(route));
            }
            try (Connection con = route.connect()) {
                return work.run(con);
            }
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return run(route, con -> {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return new DataSet(rs);
                }
            }
        });
    }

    /**
     * Runs KSQL text statement by statement (split at ';'). "IF NOT EXISTS (query) statement" runs
     * the statement only when the query finds no row.
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(route, con -> {
            for (String statement : sql.split(";")) {
                statement = statement.trim().replace("KSQL_USERCOLUMNS", KSQL_USERCOLUMNS);
                if (statement.toUpperCase().startsWith("IF NOT EXISTS")) {
                    int open = statement.indexOf('(');
                    int end = open;
                    int depth = 0;
                    do {
                        char c = statement.charAt(end++);
                        depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                    } while (depth > 0);
                    try (Statement st = con.createStatement();
                         ResultSet rs = st.executeQuery(statement.substring(open + 1, end - 1))) {
                        if (rs.next()) {
                            continue;
                        }
                    }
                    statement = statement.substring(end).trim();
                }
                if (statement.isEmpty()) {
                    continue;
                }
                try (PreparedStatement ps = con.prepareStatement(statement)) {
                    bind(ps, params);
                    ps.execute();
                }
            }
            return true;
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return run(route, con -> {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                for (Object[] row : params) {
                    bind(ps, row);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static List<FieldInfo> getFieldInfo(DBRoute route, String tableName) {
        return run(route, con -> {
            List<FieldInfo> fields = new ArrayList<>();
            String escape = con.getMetaData().getSearchStringEscape();
            String pattern = tableName.toUpperCase().replace("_", escape + "_");
            try (ResultSet rs = con.getMetaData().getColumns(null, con.getSchema(), pattern, null)) {
                while (rs.next()) {
                    fields.add(new FieldInfo(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE")));
                }
            }
            return fields;
        });
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            if (params[i] instanceof SqlParameter) {
                SqlParameter param = (SqlParameter) params[i];
                ps.setObject(i + 1, param.getValue(), param.getDbType());
            } else {
                ps.setObject(i + 1, params[i]);
            }
        }
    }
}
