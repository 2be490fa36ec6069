/*
 * Compares a table's column names with an expected array of names, ignoring case and order; one
 * method tells whether the two sets match, and the other returns the table's fields that the array
 * lacks.
 */
package kd.bd.master.util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.db.FieldInfo;

/**
 * 表字段对比工具
 */
public class DateUtil {

    /**
     * 两边字段名相同（忽略大小写和顺序）时返回 true；字段名列表为空时返回 false
     */
    public static boolean compareList(List<String> columnNames, String[] columns) {
        if (columnNames == null) {
            return false;
        }
        // Duplicates collapse in these sets, so ["A", "a"] compared with {"A"} gives true.
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.addAll(columnNames);
        Set<String> expected = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        expected.addAll(Arrays.asList(columns));
        return names.equals(expected);
    }

    /**
     * 表中多出的字段（字段名忽略大小写不在 columns 中），按表中顺序返回
     */
    public static Set<FieldInfo> getAlterFileds(List<FieldInfo> fields, String[] columns) {
        // A null field list gives null rather than an empty set, so a caller has to test for it
        // before iterating.
        if (fields == null) {
            return null;
        }
        Set<String> expected = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        expected.addAll(Arrays.asList(columns));
        Set<FieldInfo> alterFields = new LinkedHashSet<>();
        for (FieldInfo field : fields) {
            if (!expected.contains(field.getFieldName())) {
                alterFields.add(field);
            }
        }
        return alterFields;
    }
}
