/*
 * After upgrade SQL runs, this asks the basedata ILicenseGrayService to parse a fixed gray-control
 * config file path. The result is marked successful when the call returns, or failed, carrying the
 * exception message, if the dispatch throws.
 */
package kd.bd.master.mservice.update;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DispatchServiceHelper;

public class TaxcLicenseGrayServiceImpl implements IUpgradeService {

    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        try {
            DispatchServiceHelper.invokeBOSService("basedata", "ILicenseGrayService",
                    "parseLicenseGrayControlFile", new Object[]{"/grayConfig/licenseGrayControl_constellation_bta.config"});
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setErrorInfo(ex.getMessage());
            result.setSuccess(false);
        }

        return result;
    }
}
