package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for the platform's database route (stubs/): a route key names a JDBC URL, read at each
 * connection from the system property db.url.&lt;routeKey&gt;, else db.url, else an H2 in-memory database.
 */
public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public Connection connect() throws SQLException {
        String url = System.getProperty("db.url." + routeKey, System.getProperty("db.url", "jdbc:h2:mem:bd;DB_CLOSE_DELAY=-1"));
        return DriverManager.getConnection(url);
    }
}
