package kd.bos.cache;

/**
 * Stand-in for the host platform's cache setting names.
 */
public class CacheConfigKeys {

    /**
     * @return the system property that holds the Redis URL of the region, or the default one when
     *         region is null
     */
    public static String getSessionlessConfigKey(String region) {
        return region == null ? "redis.sessionless.url" : "redis.sessionless.url." + region;
    }
}
