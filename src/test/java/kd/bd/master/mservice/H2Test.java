/*
 * Base for database tests: before each test, a new H2 in-memory database is built from the schema
 * script, and its URL goes into db.url. The helpers then open a fresh connection to that URL for
 * each call, to run statements or to read a query back as text.
 */
package kd.bd.master.mservice;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringJoiner;

import org.h2.tools.RunScript;
import org.junit.Before;

/**
 * Each test on its own H2 in-memory database made from stubs/schema.sql, which db.url points at.
 */
public abstract class H2Test {

    /**
     * Numbers the databases; each newDatabase call takes the next value, so no two databases in
     * one JVM get the same name.
     */
    private static int count;

    @Before
    public void pointDbUrlAtNewDatabase() throws Exception {
        System.setProperty("db.url", newDatabase());
    }

    protected static String newDatabase() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes;
        // without it, the schema would be gone before the test's next connection.
        String url = "jdbc:h2:mem:test" + (++count) + ";DB_CLOSE_DELAY=-1";
        try (Connection con = DriverManager.getConnection(url); Reader schema = Files.newBufferedReader(Paths.get("stubs/schema.sql"))) {
            RunScript.execute(con, schema);
        }
        return url;
    }

    protected static void sql(String... statements) throws SQLException {
        sqlAt(System.getProperty("db.url"), statements);
    }

    /**
     * New JDBC connections run in auto-commit mode, so each statement is committed before the code
     * under test reads the data.
     */
    protected static void sqlAt(String url, String... statements) throws SQLException {
        try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement()) {
            for (String statement : statements) {
                st.execute(statement);
            }
        }
    }

    /** The rows of the query as "a|b;c|d". */
    protected static String rows(String query) throws SQLException {
        StringJoiner rows = new StringJoiner(";");
        try (Connection con = DriverManager.getConnection(System.getProperty("db.url"));
             Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                StringJoiner row = new StringJoiner("|");
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // String.valueOf turns SQL NULL into "null" and booleans into "true"/"false";
                    // a query with no rows gives the empty string.
                    row.add(String.valueOf(rs.getObject(i)));
                }
                rows.add(row.toString());
            }
        }
        return rows.toString();
    }
}
