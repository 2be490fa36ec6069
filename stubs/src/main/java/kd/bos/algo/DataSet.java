package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's query result (stubs/): the rows are read at once, and iterating
 * consumes them.
 */
public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {

    private final Iterator<Row> rows;

    public DataSet(ResultSet rs) throws SQLException {
        List<Row> list = new ArrayList<>();
        ResultSetMetaData meta = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> values = new HashMap<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                values.put(meta.getColumnLabel(i).toUpperCase(), rs.getObject(i));
            }
            list.add(new Row(values));
        }
        rows = list.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /**
     * Does nothing here because the rows are already read; the platform's DataSet releases its
     * resources when closed.
     */
    @Override
    public void close() {
    }
}
