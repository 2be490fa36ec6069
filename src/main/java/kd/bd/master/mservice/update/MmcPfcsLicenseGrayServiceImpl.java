/*
 * After the upgrade SQL, asks the basedata service to parse one license gray control config file
 * and reports success, or the exception message, in the result.
 */
package kd.bd.master.mservice.update;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @description 许可灰度控制配置刷新
 */
public class MmcPfcsLicenseGrayServiceImpl implements IUpgradeService {
	
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
    	UpgradeResult result = new UpgradeResult();
    	try {
    		// An exception from this remote call is caught and returned as a failed result instead
    		// of propagating.
    		DispatchServiceHelper.invokeBOSService("basedata", "ILicenseGrayService", "parseLicenseGrayControlFile", new Object[] { "/grayConfig/licenseGrayControl_constellation_mmc_pfcs.config"});
    		result.setSuccess(true);
    	} catch (Exception ex ) {
    		result.setErrorInfo(ex.getMessage());
    		result.setSuccess(false);
    	}
    	return result;
    }

}
