package kd.bos.exception;

/**
 * Stand-in for the platform's error codes (stubs/): the one the code uses.
 */
public class BosErrorCode {

    public static final ErrorCode sQL = new ErrorCode("bos.sql", "%s");
}
