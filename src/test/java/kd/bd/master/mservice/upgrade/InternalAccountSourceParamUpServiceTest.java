/*
 * Tests the upgrade that sets internalaccsource in each organization's P_BD system parameter from
 * that organization's P_CAS and P_FR parameters. The fixture covers every case: org 100 with cs126
 * 1, org 200 with 3, org 300 with only P_FR, and org 400 already holding a value.
 */
package kd.bd.master.mservice.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.StringJoiner;

import kd.bd.master.mservice.H2Test;
import kd.bos.service.upgrade.UpgradeResult;
import org.junit.Before;
import org.junit.Test;

public class InternalAccountSourceParamUpServiceTest extends H2Test {

    /**
     * Org and JSON of each P_BD parameter in org order; both tests read the table back through
     * this query.
     */
    private static final String PARAMS = "SELECT forgid, fdata FROM t_bas_sysparameter WHERE fparamid = 'P_BD' ORDER BY forgid";

    @Before
    public void addParameters() throws Exception {
        sql("INSERT INTO t_bas_sysparaconsole VALUES ('P_BD', '0efa1992000000ac', '1'), ('P_CAS', 'd2bb1733000000ac', '1'), ('P_FR', '0XINV40+SS9N', '1')",
            "INSERT INTO t_bas_sysparameter (fid, fparamid, forgid, fviewtypeid, fdata) VALUES"
                + " ('c1', 'P_CAS', 100, '15', '{\"cs126\":\"1\"}'), ('c2', 'P_CAS', 200, '15', '{\"cs126\":\"3\"}'),"
                + " ('c4', 'P_CAS', 400, '15', '{\"cs126\":\"1\"}'), ('f3', 'P_FR', 300, '15', '{\"bankaccountsource\":\"bankaccount\"}'),"
                + " ('b1', 'P_BD', 100, '15', '{\"x\":1}'), ('b4', 'P_BD', 400, '15', '{\"internalaccsource\":\"2\"}')");
    }

    @Test
    public void internalAccountSourceFollowsCashierAndExpenseClaim() throws Exception {
        UpgradeResult result = new InternalAccountSourceParamUpService().beforeExecuteSqlWithResult(null, null, "sys", null);
        assertTrue(result.isSuccess());
        StringJoiner sources = new StringJoiner(";");
        for (String row : rows(PARAMS).split(";")) {
            String[] orgAndData = row.split("\\|", 2);
            sources.add(orgAndData[0] + "|" + JSON.parseObject(orgAndData[1]).getString("internalaccsource"));
        }
        // 100 and 200 copy their cs126 (1 and 3); 300, which has only P_FR, gets a new P_BD row
        // with 1; and 400 keeps its 2 although its cs126 is 1.
        assertEquals("100|1;200|3;300|1;400|2", sources.toString());
        // Keys already in the JSON are kept, so internalaccsource is added next to them.
        assertEquals("1", JSON.parseObject(rows("SELECT fdata FROM t_bas_sysparameter WHERE fid = 'b1'")).getString("x"));
    }

    @Test
    public void noEnabledBaseDataConsoleWritesNothing() throws Exception {
        // With the P_BD console row disabled, the service reports failure and writes nothing; this
        // is checked by comparing a full dump of the table taken before and after.
        sql("UPDATE t_bas_sysparaconsole SET fenabled = '0' WHERE fid = 'P_BD'");
        String before = rows("SELECT * FROM t_bas_sysparameter ORDER BY fid");
        UpgradeResult result = new InternalAccountSourceParamUpService().beforeExecuteSqlWithResult(null, null, "sys", null);
        assertFalse(result.isSuccess());
        assertEquals("InternalAccountSourceParamUpService upgrade error, not publish param entity!", result.getLog());
        assertEquals(before, rows("SELECT * FROM t_bas_sysparameter ORDER BY fid"));
    }
}
