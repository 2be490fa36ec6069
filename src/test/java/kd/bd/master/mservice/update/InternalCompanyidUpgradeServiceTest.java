/*
 * Tests the two upgrades that copy finternalcompanyid between the customer and supplier main
 * tables and their _b tables, one in each direction, and checks that a failing write is rolled
 * back with an unsuccessful result.
 */
package kd.bd.master.mservice.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kd.bd.master.mservice.H2Test;
import kd.bos.service.upgrade.UpgradeResult;
import org.junit.Test;

public class InternalCompanyidUpgradeServiceTest extends H2Test {

    @Test
    public void copiesFromTheBTablesToTheMainTables() throws Exception {
        // Only zero targets are filled: customer 1 (0) takes 77 from its _b row, while customer 2
        // keeps 9 even though its _b value is 0.
        sql("INSERT INTO t_bd_customer VALUES (1, 0), (2, 9)", "INSERT INTO t_bd_customer_b VALUES (1, 77), (2, 0)",
            "INSERT INTO t_bd_supplier VALUES (3, 0)", "INSERT INTO t_bd_supplier_b VALUES (3, 88)");
        assertTrue(new InternalCompanyidUpgradeService().beforeExecuteSqlWithResult(null, null, "sys", null).isSuccess());
        assertEquals("1|77;2|9", rows("SELECT fid, finternalcompanyid FROM t_bd_customer ORDER BY fid"));
        assertEquals("3|88", rows("SELECT fid, finternalcompanyid FROM t_bd_supplier"));
    }

    @Test
    public void copiesFromTheMainTablesToTheBTables() throws Exception {
        // The same rule in the other direction: _b row 1 (0) takes 77 from the main table, and _b
        // row 2 keeps its 9.
        sql("INSERT INTO t_bd_customer VALUES (1, 77), (2, 0)", "INSERT INTO t_bd_customer_b VALUES (1, 0), (2, 9)",
            "INSERT INTO t_bd_supplier VALUES (3, 88)", "INSERT INTO t_bd_supplier_b VALUES (3, 0)");
        assertTrue(new InternalCompanyidBUpgradeService().beforeExecuteSqlWithResult(null, null, "sys", null).isSuccess());
        assertEquals("1|77;2|9", rows("SELECT fid, finternalcompanyid FROM t_bd_customer_b ORDER BY fid"));
        assertEquals("3|88", rows("SELECT fid, finternalcompanyid FROM t_bd_supplier_b"));
    }

    @Test
    public void aFailingBatchIsRolledBackAndTheResultIsUnsuccessful() throws Exception {
        // The check lets 50 through but rejects 500, so the write for customer 2 fails; the
        // expected "1|0;2|0" shows that customer 1's 50 was undone as well.
        sql("INSERT INTO t_bd_customer VALUES (1, 0), (2, 0)", "INSERT INTO t_bd_customer_b VALUES (1, 50), (2, 500)",
            "ALTER TABLE t_bd_customer ADD CONSTRAINT ck_internalcompany CHECK (finternalcompanyid < 100)");
        UpgradeResult result = new InternalCompanyidUpgradeService().beforeExecuteSqlWithResult(null, null, "sys", null);
        assertFalse(result.isSuccess());
        assertEquals("1|0;2|0", rows("SELECT fid, finternalcompanyid FROM t_bd_customer ORDER BY fid"));
    }
}
