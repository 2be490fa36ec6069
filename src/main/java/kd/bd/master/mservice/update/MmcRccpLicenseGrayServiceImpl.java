/*
 * After the upgrade SQL, asks the basedata service to parse two license gray control config files,
 * the rccp file and then the general one, and reports the outcome in the result.
 */
package kd.bd.master.mservice.update;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @description 许可灰度控制配置刷新
 */
public class MmcRccpLicenseGrayServiceImpl implements IUpgradeService {
	
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
    	UpgradeResult result = new UpgradeResult();
    	try {
    		DispatchServiceHelper.invokeBOSService("basedata", "ILicenseGrayService", "parseLicenseGrayControlFile", new Object[] { "/grayConfig/licenseGrayControl_constellation_mmc_rccp.config"});
    		// If the first call throws, this second file is not parsed; either failure is caught
    		// and returned as an unsuccessful result carrying the exception message.
    		DispatchServiceHelper.invokeBOSService("basedata", "ILicenseGrayService", "parseLicenseGrayControlFile", new Object[] { "/grayConfig/licenseGrayControl_constellation_mmc.config"});
    		result.setSuccess(true);
    	} catch (Exception ex ) {
    		result.setErrorInfo(ex.getMessage());
    		result.setSuccess(false);
    	}
    	return result;
    }

}
