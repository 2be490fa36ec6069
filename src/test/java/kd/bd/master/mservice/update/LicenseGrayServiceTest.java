/*
 * Checks that three license-gray upgrades read their gray-control files from the classpath, and
 * that a missing file gives an unsuccessful result naming its path.
 */
package kd.bd.master.mservice.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kd.bos.service.upgrade.UpgradeResult;
import org.junit.Test;

public class LicenseGrayServiceTest {

    @Test
    public void mmcPfcsParsesItsGrayControlFile() {
        assertTrue(new MmcPfcsLicenseGrayServiceImpl().afterExecuteSqlWithResult(null, null, "sys", null).isSuccess());
    }

    @Test
    public void mmcRccpParsesItsGrayControlFiles() {
        assertTrue(new MmcRccpLicenseGrayServiceImpl().afterExecuteSqlWithResult(null, null, "sys", null).isSuccess());
    }

    @Test
    public void taxcParsesItsGrayControlFile() {
        assertTrue(new TaxcLicenseGrayServiceImpl().afterExecuteSqlWithResult(null, null, "sys", null).isSuccess());
    }

    @Test
    public void aMissingGrayControlFileGivesAnUnsuccessfulResult() {
        Thread thread = Thread.currentThread();
        ClassLoader classpath = thread.getContextClassLoader();
        // A loader with no parent and no classes finds no resources, so the service cannot load
        // its file; the finally block restores the real loader so later tests see the classpath
        // again.
        thread.setContextClassLoader(new ClassLoader(null) { });
        UpgradeResult result;
        try {
            result = new TaxcLicenseGrayServiceImpl().afterExecuteSqlWithResult(null, null, "sys", null);
        } finally {
            thread.setContextClassLoader(classpath);
        }
        assertFalse(result.isSuccess());
        assertEquals("gray-control file not found: /grayConfig/licenseGrayControl_constellation_bta.config", result.getErrorInfo());
    }
}
