package kd.bos.orm.query;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the platform's query filter (stubs/): "property cp (values)", such as an in over a
 * collection or a single value.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** The SQL condition; its values are added to params. */
    public String toSql(List<Object> params) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value : Collections.singleton(value);
        params.addAll(values);
        return property + " " + cp + " (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
    }
}
