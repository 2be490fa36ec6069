package kd.bos.exception;

/**
 * Stand-in for the platform's error code (stubs/): a code and a message format.
 */
public class ErrorCode {

    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
