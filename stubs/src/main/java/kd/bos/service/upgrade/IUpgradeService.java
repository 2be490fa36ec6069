package kd.bos.service.upgrade;

import java.util.Map;

/**
 * Stand-in for the platform's upgrade hook (stubs/): the upgrade run calls these before and after
 * its SQL scripts.
 */
public interface IUpgradeService {

    default Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }

    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }

    default Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }
}
