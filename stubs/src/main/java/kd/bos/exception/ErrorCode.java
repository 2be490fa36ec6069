package kd.bos.exception;

/**
 * Stand-in for the platform's error code (stubs/): the message format of a code.
 */
public class ErrorCode {

    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
