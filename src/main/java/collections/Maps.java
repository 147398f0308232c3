package collections;

import base.KeyValue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps built from KeyValue pairs; entries keep the order they are given in.
 */
public final class Maps {
    private Maps() {
    }

    public static Map singletonMap(KeyValue pair) {
        return Collections.singletonMap(pair.key, pair.value);
    }

    public static Map mapOf(KeyValue... pairs) {
        Map map = new LinkedHashMap(pairs.length);
        for (KeyValue pair : pairs) {
            map.put(pair.key, pair.value);
        }
        return map;
    }
}
