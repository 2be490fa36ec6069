package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in for the platform's transaction handle (stubs/). The handle that opened a scope holds one
 * connection a route, with auto-commit off; its close() commits them, or rolls them back once any
 * handle of the scope called markRollback().
 */
public class TXHandle implements AutoCloseable {

    private final TXHandle scope;
    private final Map<String, Connection> connections = new HashMap<>();
    private boolean rollback;

    TXHandle(TXHandle scope) {
        this.scope = scope == null ? this : scope;
    }

    public Connection connection(DBRoute route) throws SQLException {
        Connection con = scope.connections.get(route.getRouteKey());
        if (con == null) {
            con = route.connect();
            con.setAutoCommit(false);
            scope.connections.put(route.getRouteKey(), con);
        }
        return con;
    }

    public void markRollback() {
        scope.rollback = true;
    }

    @Override
    public void close() {
        if (scope != this) {
            return;
        }
        TX.end(this);
        try {
            for (Connection con : connections.values()) {
                if (rollback) {
                    con.rollback();
                } else {
                    con.commit();
                }
                con.close();
            }
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }
}
