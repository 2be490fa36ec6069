package kd.bos.algo;

import java.util.Map;

/**
 * Stand-in for the platform's result row (stubs/): fields by name, in any case.
 */
public class Row {

    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        String key = field.toUpperCase();
        if (!values.containsKey(key)) {
            throw new IllegalArgumentException("no field " + field);
        }
        return values.get(key);
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }
}
