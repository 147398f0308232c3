package text;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {
    private JsonUtils() {
    }

    /**
     * The JSON object text parsed and written again in compact form; keys keep their order.
     */
    public static String normalize(String json) {
        try {
            return new JSONObject(json).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
