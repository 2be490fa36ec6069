/*
 * Tests the customer and supplier linkman upgrades: columns that T_BD_*LINKMAN and its _L table
 * have beyond the expected set are added to the T_SBD_ copies, and their values are copied over by
 * key, FENTRYID for the main table and FPKID for _L. A second run must not add a column twice, a
 * column of an unmapped type is skipped with the log "Unmatched type", and tables with only the
 * expected columns are left as they are.
 */
package kd.bd.master.mservice.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import kd.bd.master.mservice.H2Test;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import org.junit.Test;

public class LinkManDataUpgradeServiceTest extends H2Test {

    @Test
    public void customerExtraColumnsAndValuesReachTheCopies() throws Exception {
        extraColumnsAndValuesReachTheCopies("CUSTOMER", new CustomerLinkManDataUpgradeService());
    }

    @Test
    public void supplierExtraColumnsAndValuesReachTheCopies() throws Exception {
        extraColumnsAndValuesReachTheCopies("SUPPLIER", new SupplierLinkManDataUpgradeService());
    }

    /**
     * Both services go through the same steps here; only the table names built from kind differ.
     */
    private void extraColumnsAndValuesReachTheCopies(String kind, IUpgradeService service) throws Exception {
        addExtraColumns(kind);
        UpgradeResult result = service.beforeExecuteSqlWithResult(null, null, "sys", null);
        assertEquals("data update successful.", result.getLog());
        // Values are matched by FENTRYID, so copy rows 11 and 12, which were inserted with an
        // empty FWECHAT, must now hold wx-11 and wx-12.
        assertEquals("11|wx-11;12|wx-12", rows("SELECT FENTRYID, FWECHAT FROM T_SBD_" + kind + "LINKMAN ORDER BY FENTRYID"));
        assertEquals("21|note-21", rows("SELECT FPKID, FNOTE FROM T_SBD_" + kind + "LINKMAN_L"));
    }

    @Test
    public void secondRunAddsNoColumnTwice() throws Exception {
        addExtraColumns("CUSTOMER");
        new CustomerLinkManDataUpgradeService().beforeExecuteSqlWithResult(null, null, "sys", null);
        UpgradeResult result = new CustomerLinkManDataUpgradeService().beforeExecuteSqlWithResult(null, null, "sys", null);
        assertEquals("data update successful.", result.getLog());
        // After two runs the copy has exactly one FWECHAT column, and the second run still logs
        // success.
        assertEquals("FWECHAT", rows("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'T_SBD_CUSTOMERLINKMAN' AND COLUMN_NAME = 'FWECHAT'"));
    }

    @Test
    public void unmappedColumnTypeIsLeftOutAndTheOthersAreAdded() throws Exception {
        // CLOB is the type without a mapping here: FMEMO is left out, FWECHAT is still added, and
        // the result stays successful.
        sql("ALTER TABLE T_BD_CUSTOMERLINKMAN ADD FWECHAT NVARCHAR(60)", "ALTER TABLE T_BD_CUSTOMERLINKMAN ADD FMEMO CLOB");
        UpgradeResult result = new CustomerLinkManDataUpgradeService().beforeExecuteSqlWithResult(null, null, "sys", null);
        assertTrue(result.isSuccess());
        assertEquals("Unmatched type", result.getLog());
        assertEquals("FWECHAT", rows("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'T_SBD_CUSTOMERLINKMAN' AND COLUMN_NAME IN ('FWECHAT', 'FMEMO')"));
    }

    @Test
    public void tablesWithExactlyTheExpectedColumnsAreLeftAlone() throws Exception {
        // Source and copy hold different text, so "copy" remaining in both copy tables shows that
        // no values are moved when there is no extra column.
        sql("INSERT INTO T_BD_CUSTOMERLINKMAN (FENTRYID, FPHONE) VALUES (11, 'source')",
            "INSERT INTO T_SBD_CUSTOMERLINKMAN (FENTRYID, FPHONE) VALUES (11, 'copy')",
            "INSERT INTO T_BD_CUSTOMERLINKMAN_L (FPKID, FDEPT) VALUES (21, 'source')",
            "INSERT INTO T_SBD_CUSTOMERLINKMAN_L (FPKID, FDEPT) VALUES (21, 'copy')");
        UpgradeResult result = new CustomerLinkManDataUpgradeService().beforeExecuteSqlWithResult(null, null, "sys", null);
        assertEquals("data update successful.", result.getLog());
        assertEquals("copy", rows("SELECT FPHONE FROM T_SBD_CUSTOMERLINKMAN"));
        assertEquals("copy", rows("SELECT FDEPT FROM T_SBD_CUSTOMERLINKMAN_L"));
    }

    /**
     * Adds FWECHAT and FNOTE to the source tables only, and gives the copies matching key rows
     * whose values for those columns are empty.
     */
    private static void addExtraColumns(String kind) throws Exception {
        String table = "T_BD_" + kind + "LINKMAN";
        String copy = "T_SBD_" + kind + "LINKMAN";
        sql("ALTER TABLE " + table + " ADD FWECHAT NVARCHAR(60)",
            "ALTER TABLE " + table + "_L ADD FNOTE NVARCHAR(80)",
            "INSERT INTO " + table + " (FENTRYID, FWECHAT) VALUES (11, 'wx-11'), (12, 'wx-12')",
            "INSERT INTO " + copy + " (FENTRYID) VALUES (11), (12)",
            "INSERT INTO " + table + "_L (FPKID, FNOTE) VALUES (21, 'note-21')",
            "INSERT INTO " + copy + "_L (FPKID) VALUES (21)");
    }
}
