package kd.bos.redis;

/**
 * Stand-in for the host platform's Redis client factory.
 */
public class RedisFactory {

    /**
     * @param url a Redis URL such as redis://localhost:6379
     */
    public static JedisClient getJedisClient(String url) {
        return new JedisClient(url);
    }
}
