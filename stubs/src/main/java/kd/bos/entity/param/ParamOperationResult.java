package kd.bos.entity.param;

/**
 * Stand-in for the platform's parameter save result (stubs/).
 */
public class ParamOperationResult {

    private final boolean success;

    public ParamOperationResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
