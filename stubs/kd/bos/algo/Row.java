package kd.bos.algo;

import java.util.Date;
import java.util.Map;

/**
 * Stand-in for the host platform's data set row: the values of one row, looked up by column label
 * whatever its case.
 */
public class Row {

    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = values.get(name);
        return value == null ? null : ((Number) value).longValue();
    }

    public Integer getInteger(String name) {
        Object value = values.get(name);
        return value == null ? null : ((Number) value).intValue();
    }

    public Date getDate(String name) {
        return (Date) values.get(name);
    }
}
