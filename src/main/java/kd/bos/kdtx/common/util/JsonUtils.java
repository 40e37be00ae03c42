/*
 * Gson wrapper sharing one Gson instance; AsyncServiceImpl uses a toJson and parseJson round trip
 * to deep-copy contexts.
 */
package kd.bos.kdtx.common.util;

import com.google.gson.Gson;

public class JsonUtils {

    private static final Gson GSON = new Gson();

    public static String toJson(Object obj) {
        return GSON.toJson(obj);
    }

    public static <T> T parseJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }
}
