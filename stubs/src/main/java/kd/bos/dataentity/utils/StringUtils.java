package kd.bos.dataentity.utils;

/**
 * Stand-in for the platform's string helpers (stubs/): those of commons-lang3.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
