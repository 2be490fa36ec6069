package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * Stand-in for the platform's save operation (stubs/): updates each object's row and replaces its
 * entry rows, all in one transaction.
 */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        DBRoute route = new DBRoute("sys");
        try (TXHandle tx = TX.required("SaveServiceHelper.save")) {
            try {
                for (DynamicObject object : dataEntities) {
                    List<String> sets = new ArrayList<>();
                    List<Object> values = new ArrayList<>();
                    for (Map.Entry<String, Object> field : object.getValues().entrySet()) {
                        if (field.getValue() instanceof DynamicObjectCollection) {
                            replaceEntry(route, object.get("id"), (DynamicObjectCollection) field.getValue());
                        } else if (!"id".equals(field.getKey())) {
                            sets.add(field.getKey() + " = ?");
                            values.add(field.getValue());
                        }
                    }
                    values.add(object.get("id"));
                    DB.execute(route, "update " + object.getEntityName() + " set " + String.join(",", sets) + " where id = ?", values.toArray());
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return dataEntities;
    }

    private static void replaceEntry(DBRoute route, Object id, DynamicObjectCollection rows) {
        DB.execute(route, "delete from " + rows.getEntityName() + " where id = ?", new Object[]{id});
        int seq = 1;
        for (DynamicObject row : rows) {
            List<String> columns = new ArrayList<>(row.getValues().keySet());
            List<Object> values = new ArrayList<>(row.getValues().values());
            columns.add("id");
            values.add(id);
            columns.add("seq");
            values.add(seq++);
            DB.execute(route, "insert into " + rows.getEntityName() + " (" + String.join(",", columns) + ") values ("
                    + String.join(",", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
        }
    }
}
