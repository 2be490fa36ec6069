package kd.bos.param;

/**
 * Stand-in for the platform's parameter cache (stubs/): it caches no parameters, so there is nothing
 * to drop.
 */
public class ParameterCache {

    public static void removeParameter(String cloudId, String appId) {
    }

    public static void removeBatchParameter(String cloudId, String appId) {
    }
}
