/*
 * Tests the invoice-type upgrade across two H2 databases: the per-test database serves the sys
 * route, and a second one, named in db.url.fi, serves the fi route.
 */
package kd.bd.master.mservice.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Map;

import kd.bd.master.mservice.H2Test;
import kd.bos.exception.KDException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class InvoiceTypeUpgradeServiceImplTest extends H2Test {

    private String fiUrl;

    @Before
    public void pointRouteFiAtSecondDatabase() throws Exception {
        fiUrl = newDatabase();
        System.setProperty("db.url.fi", fiUrl);
        // fi holds types 1 and 2 and sys holds only 1, with other text, so a correct run adds 2
        // and leaves sys's row 1 as it was.
        sqlAt(fiUrl, "INSERT INTO T_BD_INVOICETYPE VALUES (1, 'A'), (2, 'B')",
            "INSERT INTO T_BD_INVOICETYPE_L VALUES (11, 1, 'zh_CN', 'fi-A'), (12, 2, 'zh_CN', 'fi-B')");
        sql("INSERT INTO T_BD_INVOICETYPE VALUES (1, 'sys-A')", "INSERT INTO T_BD_INVOICETYPE_L VALUES (11, 1, 'zh_CN', 'sys-A')");
    }

    @After
    public void clearRouteFi() {
        // Cleared so that later tests cannot reach this test's fi database through the property.
        System.clearProperty("db.url.fi");
    }

    @Test
    public void rowsOnlyFiHoldsAreCopiedIntoSys() throws Exception {
        Map<String, Object> result = new InvoiceTypeUpgradeServiceImpl().afterExecuteSql(null, null, "sys", null);
        assertEquals(true, result.get("success"));
        assertEquals("1|sys-A;2|B", rows("SELECT FID, FNUMBER FROM T_BD_INVOICETYPE ORDER BY FID"));
        assertEquals("11|1|sys-A;12|2|fi-B", rows("SELECT FPKID, FID, FNAME FROM T_BD_INVOICETYPE_L ORDER BY FPKID"));
    }

    @Test
    public void aFailureRollsBackAndComesOutAsKDException() throws Exception {
        // A column that only sys has is missing from fi's language table, so the second copy fails
        // after the main table was copied; the absence of row 2 shows that first copy was rolled
        // back.
        sql("ALTER TABLE T_BD_INVOICETYPE_L ADD FSYSONLY VARCHAR(10)");
        try {
            new InvoiceTypeUpgradeServiceImpl().afterExecuteSql(null, null, "sys", null);
            fail("no KDException");
        } catch (KDException e) {
            assertEquals("1|sys-A", rows("SELECT FID, FNUMBER FROM T_BD_INVOICETYPE"));
        }
    }
}
