/*
 * Converts org.json objects by delegating to HaloSupportUtils.jsonObjectToMap; the raw Map type
 * leaves the value types to the callers.
 */
package app.halo;

import app.halo.common.HaloSupportUtils;

import java.util.Map;

import org.json.JSONObject;

/** JSON helpers of the backend client. */
public final class JsonUtils {
    private JsonUtils() {
    }

    /** The object as nested LinkedHashMaps and lists, in key order, with JSON null as null. */
    public static Map toMap(JSONObject json) {
        return HaloSupportUtils.jsonObjectToMap(json);
    }
}
