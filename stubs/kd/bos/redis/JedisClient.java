package kd.bos.redis;

import java.net.URI;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

/**
 * Stand-in for the host platform's Redis client: one Jedis connection to the given URL.
 */
public class JedisClient implements AutoCloseable {

    private final Jedis jedis;

    JedisClient(String url) {
        this.jedis = new Jedis(URI.create(url));
    }

    /**
     * @param nxxx "NX" sets only an absent key, "XX" only an existing one
     * @param expx "EX" gives time in seconds, "PX" in milliseconds
     */
    public String set(String key, String value, String nxxx, String expx, long time) {
        SetParams params = "NX".equalsIgnoreCase(nxxx) ? new SetParams().nx() : new SetParams().xx();
        return jedis.set(key, value, "EX".equalsIgnoreCase(expx) ? params.ex(time) : params.px(time));
    }

    public Object eval(String script, int keyCount, String... params) {
        return jedis.eval(script, keyCount, params);
    }

    @Override
    public void close() {
        jedis.close();
    }
}
