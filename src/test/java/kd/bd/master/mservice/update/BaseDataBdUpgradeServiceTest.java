/*
 * Tests the upgrade that sets bd form parameters: each handled form found in t_meta_entitydesign
 * must have searchtype 1 in its t_bas_billparameter JSON, and a maxreturndata of 1000 must be
 * raised to 100000.
 */
package kd.bd.master.mservice.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import kd.bd.master.mservice.H2Test;
import kd.bos.service.upgrade.UpgradeResult;
import org.junit.Test;

public class BaseDataBdUpgradeServiceTest extends H2Test {

    @Test
    public void listedFormsInTheMetadataGetSearchTypeAndMaxReturnData() throws Exception {
        sql("INSERT INTO t_meta_entitydesign VALUES ('bd_material'), ('bd_customer'), ('bd_supplier'), ('xx_other')",
            "INSERT INTO t_bas_billparameter VALUES ('bd_material', '{\"maxreturndata\":1000,\"a\":\"b\"}'),"
                + " ('bd_customer', '{\"maxreturndata\":500}'), ('xx_other', '{\"maxreturndata\":1000}')");
        UpgradeResult result = new BaseDataBdUpgradeService().beforeExecuteSqlWithResult(null, null, "sys", null);
        assertTrue(result.isSuccess());
        // bd_supplier had no parameter row before the run, so its presence here shows that a row
        // was inserted.
        assertEquals("bd_customer;bd_material;bd_supplier;xx_other", rows("SELECT fformid FROM t_bas_billparameter ORDER BY fformid"));
        assertEquals(JSON.parseObject("{\"maxreturndata\":100000,\"a\":\"b\",\"searchtype\":1}"), data("bd_material"));
        // bd_customer keeps 500, so only the value 1000 is raised; xx_other stays unchanged
        // although it is listed, and bd_supplier's new row carries both keys.
        assertEquals(JSON.parseObject("{\"maxreturndata\":500,\"searchtype\":1}"), data("bd_customer"));
        assertEquals(JSON.parseObject("{\"maxreturndata\":100000,\"searchtype\":1}"), data("bd_supplier"));
        assertEquals(JSON.parseObject("{\"maxreturndata\":1000}"), data("xx_other"));
    }

    private static Object data(String formId) throws Exception {
        return JSON.parseObject(rows("SELECT fdata FROM t_bas_billparameter WHERE fformid = '" + formId + "'"));
    }
}
