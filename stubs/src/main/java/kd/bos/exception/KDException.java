package kd.bos.exception;

/**
 * Stand-in for the platform's exception (stubs/): the message is the error code's format with the
 * arguments.
 */
public class KDException extends RuntimeException {

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getMessage(), args), cause);
    }
}
