/*
 * Singleton that returns a random UUID with its dashes removed, a 32-character hex string.
 */
package kd.bos.kdtx.server.xid;

import java.util.UUID;

public class XIDGenerator {

    private static final XIDGenerator INSTANCE = new XIDGenerator();

    public static XIDGenerator getXIDGenerator() {
        return INSTANCE;
    }

    public String generate() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
