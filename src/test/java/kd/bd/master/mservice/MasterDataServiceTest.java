/*
 * Tests MasterDataService on an H2 database: reading the newest bd_bomversion row of a material,
 * and switching a material's auxiliary properties on and off together with its entry rows.
 */
package kd.bd.master.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class MasterDataServiceTest extends H2Test {

    private final MasterDataService service = new MasterDataService();

    @Test
    public void getVersionByMaterialGivesTheNewestVersion() throws Exception {
        // Version 2002 has the earlier timestamp, so the expected "2001" shows that the choice
        // goes by the timestamp and not by the highest ID.
        sql("INSERT INTO bd_material VALUES (1001, TRUE, FALSE)",
            "INSERT INTO bd_bomversion VALUES (2002, 1001, TIMESTAMP '2026-01-01 00:00:00'), (2001, 1001, TIMESTAMP '2026-06-01 00:00:00')");
        assertEquals("2001", service.getVersionByMaterial(1001L));
    }

    @Test
    public void getVersionByMaterialGivesNullWithoutAVersionedMaterial() throws Exception {
        // Material 1002 has its second column FALSE, unlike 1001 above, and 999 has a version but
        // no material row; each of these gives null, and so do null and 0.
        sql("INSERT INTO bd_material VALUES (1002, FALSE, FALSE)",
            "INSERT INTO bd_bomversion VALUES (2003, 1002, TIMESTAMP '2026-01-01 00:00:00'), (2004, 999, TIMESTAMP '2026-01-01 00:00:00')");
        assertNull(service.getVersionByMaterial(null));
        assertNull(service.getVersionByMaterial(0L));
        assertNull(service.getVersionByMaterial(999L));
        assertNull(service.getVersionByMaterial(1002L));
    }

    @Test
    public void updateMaterialAuxptyTurnsAuxiliaryPropertiesOnAndOff() throws Exception {
        sql("INSERT INTO bd_material VALUES (1001, FALSE, FALSE), (1002, FALSE, TRUE)",
            "INSERT INTO bd_material_auxptyentry VALUES (1002, 1, 7, TRUE, TRUE, FALSE, FALSE)");
        Map<Long, Boolean> auxpty = new HashMap<>();
        auxpty.put(5L, true);
        auxpty.put(6L, null);
        service.updateMaterialAuxpty(true, Collections.singletonMap(1001L, auxpty));
        // Entries are numbered from 1 in seq; each map value lands in isaffectplan, with null
        // stored as false, while isaffectinv is true and the other two flags are false for both
        // rows.
        assertEquals("1|5|true|true|false|false;2|6|false|true|false|false",
                rows("SELECT seq, auxpty, isaffectplan, isaffectinv, iscomcontrol, isaffectprice FROM bd_material_auxptyentry WHERE id = 1001 ORDER BY seq"));

        // Turning 1002 off with a null map must clear its isuseauxpty flag and delete all its
        // entry rows, while 1001 keeps the true it was given above.
        service.updateMaterialAuxpty(false, Collections.singletonMap(1002L, null));
        assertEquals("1001|true;1002|false", rows("SELECT id, isuseauxpty FROM bd_material ORDER BY id"));
        assertEquals("", rows("SELECT auxpty FROM bd_material_auxptyentry WHERE id = 1002"));
    }

    @Test
    public void updateMaterialAuxptyLeavesAMaterialAlreadyInTheRequestedState() throws Exception {
        sql("INSERT INTO bd_material VALUES (1003, FALSE, TRUE)",
            "INSERT INTO bd_material_auxptyentry VALUES (1003, 1, 7, TRUE, TRUE, FALSE, FALSE)");
        // 1003 already has isuseauxpty TRUE, so the request to turn it on must leave its property
        // 7 entry as it is and must not add property 5.
        service.updateMaterialAuxpty(true, Collections.singletonMap(1003L, Collections.singletonMap(5L, true)));
        assertEquals("7", rows("SELECT auxpty FROM bd_material_auxptyentry WHERE id = 1003"));
    }
}
