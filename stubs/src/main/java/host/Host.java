package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bd.master.mservice.ImageServiceImpl;
import kd.bd.master.mservice.MasterDataService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * Stand-in for the platform's part (stubs/): creates the project's real classes and calls them as
 * the platform does.
 *   upgrade &lt;upgrade service class&gt; &lt;dbKey&gt;
 *   getVersionByMaterial &lt;materialId&gt;
 *   updateMaterialAuxpty &lt;true|false&gt; &lt;JSON map, e.g. {"1001":{"5":true,"6":null}}&gt;
 *   getImageEncoder &lt;path&gt;
 */
public class Host {

    public static void main(String[] args) throws Exception {
        switch (args[0]) {
            case "upgrade":
                upgrade((IUpgradeService) Class.forName(args[1]).getDeclaredConstructor().newInstance(), args[2]);
                break;
            case "getVersionByMaterial":
                System.out.println(new MasterDataService().getVersionByMaterial(Long.valueOf(args[1])));
                break;
            case "updateMaterialAuxpty":
                new MasterDataService().updateMaterialAuxpty(Boolean.valueOf(args[1]),
                        JSON.parseObject(args[2], new TypeReference<Map<Long, Map<Long, Boolean>>>() { }));
                System.out.println("done");
                break;
            case "getImageEncoder":
                System.out.println(new ImageServiceImpl().getImageEncoder(args[1]));
                break;
            default:
                System.out.println("unknown job " + args[0]);
        }
    }

    /** The upgrade run's calls, before and after its SQL scripts. */
    private static void upgrade(IUpgradeService service, String dbKey) {
        Map<String, Callable<Object>> steps = new LinkedHashMap<>();
        steps.put("beforeExecuteSql", () -> service.beforeExecuteSql(null, null, dbKey, null));
        steps.put("beforeExecuteSqlWithResult", () -> service.beforeExecuteSqlWithResult(null, null, dbKey, null));
        steps.put("afterExecuteSql", () -> service.afterExecuteSql(null, null, dbKey, null));
        steps.put("afterExecuteSqlWithResult", () -> service.afterExecuteSqlWithResult(null, null, dbKey, null));
        for (Map.Entry<String, Callable<Object>> step : steps.entrySet()) {
            try {
                Object result = step.getValue().call();
                if (result instanceof UpgradeResult) {
                    UpgradeResult r = (UpgradeResult) result;
                    System.out.println(step.getKey() + ": success=" + r.isSuccess() + ", log=" + r.getLog() + ", errorInfo=" + r.getErrorInfo());
                } else if (result != null) {
                    System.out.println(step.getKey() + ": " + result);
                }
            } catch (Exception e) {
                System.out.println(step.getKey() + " threw " + e);
            }
        }
    }
}
