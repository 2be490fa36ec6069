package kd.bos.dataentity.utils;

import java.util.UUID;

/**
 * Stand-in for the platform's 16-character ids (stubs/).
 */
public class Uuid16 {

    public static String create() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }
}
